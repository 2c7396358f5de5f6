package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.dom.DomBuilderConfiguration;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomLibrary;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.xquery.ExprInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.util.DOMInputSource;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;

/**
 * This class manages Schema. It keeps track of schema imports during parse, and
 * resolves the actual schema models.
 * 
 */
public class SchemaManager {

    /**
     * Namespace URI to the location hints given at import. Key presence alone drives hasSchema,
     * even when loading failed.
     */
    private final Map<String, List<String>> importedSchemata = Maps.newHashMap();

    private final DomCatalog catalog;
    /**
     * Models found by getSchema. Only non-null models are stored, so a namespace that is not found
     * is looked up again on every call.
     */
    private final Map<String, XSModel> resolvedSchemata = Maps.newHashMap();
    private final DomLibrary contextLibrary;
    private final XQueryResolverIf resolver;
    private final MinetraXQueryPolicyIf policy;
    private final ParseContext parseContext;

    public SchemaManager(ParseContext parseContext, DomLibrary contextLibrary,
            XQueryResolverIf resolver, MinetraXQueryPolicyIf policy) {
        this.parseContext = parseContext;
        this.contextLibrary = contextLibrary;
        this.resolver = resolver;
        this.policy = policy;
        // Without a library there is no catalog. getSchemaModel then returns null, but addSchema
        // needs a catalog to work.
        if (contextLibrary == null) {
            catalog = null;
        }
        else {
            this.catalog = contextLibrary.getCatalog();
        }
    }

    /**
     * Returns true if a schema for the provided namespaceUri has been added via
     * {@link #addSchema(ExprInfo, String, List)}. It does <em>not</em> indicate
     * whether a model for this namespaceUri can actually be resolved.
     */
    boolean hasSchema(String namespaceUri) {
        return importedSchemata.containsKey(namespaceUri);
    }

    /**
     * Handles a schema import for the provided namespaceUri and the provided
     * location hints (possibly empty). Loads the schema grammar through the
     * resolver or the location hints and reports XQST0059 if it cannot be found.
     */
    void addSchema(ExprInfo info, String namespaceUri, List<String> locationHints) {
        // Recorded before any loading, so hasSchema reports true even if XQST0059 is reported
        // below.
        importedSchemata.put(namespaceUri, locationHints);
        MinetraGrammarPoolInternal grammarPool = catalog.getGrammarPoolInternal();
        XSDDescription description = new XSDDescription();
        description.setNamespace(namespaceUri);
        // A grammar already in the catalog's pool needs no loading.
        if (grammarPool.containsGrammar(description)) {
            return;
        }
        // A schema stored in the catalog also counts as found; the resolver and hints are then not
        // consulted.
        if (getASModel(locationHints, namespaceUri, catalog) != null) {
            return;
        }

        boolean found = false;
        Source resolved = null;
        // When a resolver returns a source, only that source is tried. Location hints are used
        // only when there is no resolver or it returns null.
        if (resolver != null) {
            resolved = resolver.resolveSchemaImport(info, contextLibrary, namespaceUri, locationHints);
        }

        DomBuilderConfiguration config = new DomBuilderConfiguration(contextLibrary);
        // Suppress parser errors; a missing schema is reported as XQST0059 below
        config.setParameter("error-handler", new DOMErrorHandler() {
            @Override
            public boolean handleError(DOMError error) {
                return false;
            }
        });

        if (resolved != null) {
            // Use the resolved source.
            try {
                if (resolved instanceof DOMSource) {
                    Node node = ((DOMSource) resolved).getNode();
                    DOMInputSource inputSource = new DOMInputSource(node, resolved.getSystemId());
                    Grammar grammar = grammarPool.preParse(namespaceUri, inputSource, config, catalog);
                    if (grammar != null) {
                        // Stores the grammar in the catalog's pool, the same pool getSchemaModel
                        // checks first.
                        grammarPool.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                            new Grammar[] { grammar });
                        found = true;
                    }
                }
                else if (resolved instanceof StreamSource) {
                    StreamSource source = (StreamSource) resolved;
                    XMLInputSource inputSource = new XMLInputSource(namespaceUri, resolved
                        .getSystemId(), null);
                    // Both the reader and the stream are copied; the parser uses whichever one the
                    // source set.
                    inputSource.setCharacterStream(source.getReader());
                    inputSource.setByteStream(source.getInputStream());
                    inputSource.setPublicId(source.getPublicId());
                    Grammar grammar = grammarPool.preParse(namespaceUri, inputSource, config, catalog);
                    if (grammar != null) {
                        grammarPool.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                            new Grammar[] { grammar });
                        found = true;
                    }
                }
                else {
                    // Any other Source type is reported tolerantly and ends the import without
                    // trying the location hints.
                    handleError(info, "XQST0059",
                        "Could not load schema " + namespaceUri
                                + ", unsupported source type returned by resolver: "
                                + resolved.getClass().getName(), null, false);
                    return;
                }
            }
            catch (IOException e) {
                // An I/O failure is reported as an exception even when a parse context is present.
                handleError(info, "XQST0059",
                    "Could not load schema " + namespaceUri + " resolved by XQueryResolver", e,
                    true);
                return;
            }
        }
        else {
            // Try the provided location hints.
            for(String locationHint : locationHints) {
                // Hints refused by the policy are skipped silently. If every hint is refused,
                // XQST0059 is reported below.
                if (policy.allowSchemaImport(namespaceUri, locationHint)) {
                    XMLInputSource inputSource = new XMLInputSource(namespaceUri, locationHint, null);
                    // There is no break on success, so every allowed hint is parsed and cached,
                    // not only the first that works.
                    try {
                        Grammar grammar = grammarPool.preParse(namespaceUri, inputSource, config, catalog);
                        if (grammar == null) {
                            continue;
                        }
                        grammarPool.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                            new Grammar[] { grammar });
                        found = true;
                    }
                    catch (Throwable t) {
                        // try next hint
                    }
                }
            }
        }

        // Reported without an exception, so with a parse context, parsing goes on.
        if (!found) {
            handleError(info, "XQST0059",
                "Could not find schema " + namespaceUri + " at locations " + locationHints, null,
                false);
        }
    }

    /**
     * Returns a schema model for the provided namespace, if this is available,
     * null if not found. Resolved models are cached; otherwise the grammar pool,
     * the catalog's models and finally the imported location hints are tried.
     * 
     * @param namespace
     * @return a schemaModel for the namespace URI or null (no import/not found)
     */

    XSModel getSchema(String namespace) {
        // A cache hit avoids querying the pool and the catalog again.
        XSModel model = resolvedSchemata.get(namespace);
        if (model == null) {
            model = getSchemaModel(namespace);
            if (model != null) {
                resolvedSchemata.put(namespace, model);
            }
        }
        return model;
    }

    /**
     * Returns the type of the element, attribute or type declaration with the
     * provided name, or null if there is none.
     */
    public XSTypeDefinition getSchemaType(QName name) {
        // Lookup order is element, then attribute, then type definition. A name declared as more
        // than one kind resolves to the element's type.
        String uri = name.getNamespaceURI();
        XSModel model = getSchema(uri);
        if (model == null) {
            return null;
        }
        String localPart = name.getLocalPart();
        XSElementDeclaration elem = model.getElementDeclaration(localPart, uri);
        if (elem != null) {
            return elem.getTypeDefinition();
        }
        XSAttributeDeclaration attr = model.getAttributeDeclaration(localPart, uri);
        if (attr != null) {
            return attr.getTypeDefinition();
        }
        return model.getTypeDefinition(localPart, uri);
    }

    private XSModel getSchemaModel(String namespace) {
        if (catalog == null) {
            return null;
        }

        // A null namespace is looked up as NULL_NS_URI in the pool, the import map and the
        // catalog.
        if (namespace == null) {
            namespace = XMLConstants.NULL_NS_URI;
        }
        Grammar grammar = catalog.getGrammarPoolInternal().getXSGrammar(namespace);
        // Only an XSGrammar can be turned into an XSModel; other grammar kinds fall through.
        if ((grammar != null) && (grammar instanceof XSGrammar)) {
            return ((XSGrammar) grammar).toXSModel();
        }

        Collection<String> locationHints = importedSchemata.get(namespace);

        // Called even when there are no hints, since getASModel still scans every catalog model.
        final ASModel model = getASModel(locationHints, namespace, catalog);
        if (model != null) {
            return model.getXSModel();
        }

        if (locationHints == null || locationHints.isEmpty()) {
            // There are no location hints
            // Return null as there is no implementation dependent schema available.
            return null;
        }

        else {
            // There are location hints, try to parse the schema
            final MinetraGrammarPoolIf grammarPool = catalog.getGrammarPool();
            // A fresh loader on each call, wired to the catalog's grammar pool.
            XMLSchemaLoader loader = new XMLSchemaLoader();
            loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
    
            // The first hint that loads wins. Failures and null grammars move on to the next hint.
            for(String locationHint : locationHints) {
                    if (!policy.allowSchemaImport(namespace, locationHint)) {
                        continue;
                    }
                    XMLInputSource source = new XMLInputSource(namespace, locationHint, null);
                    try {
                        Grammar g = loader.loadGrammar(source);
                        if (g == null) {
                        // Not found
                        continue;
                        }
                        return ((SchemaGrammar) g).toXSModel();
                    }
                    catch (Exception e) {
                    // Ignore
                    }
            }
    
            // Still nothing found
            // Return null as there is no implementation dependent schema available.
            return null;
        }
    }

    /**
     * Returns the catalog's XML Schema ASModel for this namespace, looking first
     * at the location hints and then at all models of the catalog. Returns null
     * if there is none.
     */
    private static ASModel getASModel(Collection<String> locationHints, String namespace,
            DomCatalog catalog) {
        // Hints are tried as catalog model ids first. A model qualifies only if it represents XML
        // Schema for exactly this namespace.
        if (locationHints != null) {
            for(String locationHint : locationHints) {
                ASModel model = catalog.getASModelById(locationHint, true);
                if (model != null && model.representsXMLSchema()
                        && namespace.equals(model.getNamespaceURI())) {
                    return model;
                }
            }
        }
        // Fallback returns the first match in the catalog's iteration order.
        Iterator<ASModel> models = catalog.getASModels();
        while (models.hasNext()) {
            ASModel model = models.next();
            if (model.representsXMLSchema() && namespace.equals(model.getNamespaceURI())) {
                return model;
            }
        }
        return null;
    }

    /**
     * Reports the provided error. Without a ParseContext it is thrown; with one
     * it is added to the context, as an exception if asException is set.
     */
    private void handleError(ExprInfo info, String w3cCode, String message, Throwable e,
            boolean asException) {

        // Without a parse context this always throws; with one it never throws and the error is
        // only recorded.
        if (parseContext == null || asException) {
            MinetraXQueryErrorException exception;
            if (e != null) {
                exception = new MinetraXQueryErrorException(info, w3cCode, e, message);
            }
            else {
                exception = new MinetraXQueryErrorException(info, w3cCode, message);
            }
            if (parseContext == null) {
                throw exception;
            }
            // Added rather than thrown, so parsing can continue and report further errors.
            parseContext.addError(exception);
        }
        else {
            // Tolerant
            parseContext.addError(info, w3cCode, message);
        }
    }
}
