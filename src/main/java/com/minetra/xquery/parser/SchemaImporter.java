/*
 * Turns XQuery schema imports into XML Schema grammars in the grammar pool of the context
 * library's catalog, then serves XSModels for looking up element, attribute and type definitions.
 * importSchema records the location hints for a namespace and, unless the pool or a catalog model
 * already covers it, parses the schema from a resolver source or from each policy-approved hint.
 * getModel and getTypeDefinition then read from the pool, the catalog's models or the hints,
 * caching one XSModel per namespace. Failures go through reportError, which either throws or
 * records the error in the parse context.
 */
package com.minetra.xquery.parser;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.core.parser.MinetraGrammarPoolInternal;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfigParameters;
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

public class SchemaImporter {
    /**
     * Location hints per namespace as given to importSchema; hasImport and loadModel read them.
     */
    private final Map<String, List<String>> namespaceLocationHints = Maps.newHashMap();
    private final DomCatalog grammarCatalog;
    private final Map<String, XSModel> modelsByNamespace = Maps.newHashMap();
    private final DomLibrary contextLibrary;
    private final XQueryResolverIf resolver;
    private final MinetraXQueryPolicyIf policy;
    private final ParseContext parseContext;

    public SchemaImporter(ParseContext parseContext, DomLibrary contextLibrary, XQueryResolverIf resolver, MinetraXQueryPolicyIf policy) {
        this.parseContext = parseContext;
        this.contextLibrary = contextLibrary;
        this.resolver = resolver;
        this.policy = policy;
        // Without a context library there is no catalog, so loadModel returns null, while
        // importSchema requires one because it reads the catalog's pool unconditionally.
        if (contextLibrary == null) {
            this.grammarCatalog = null;
        } else {
            this.grammarCatalog = contextLibrary.getCatalog();
        }
    }

    boolean hasImport(String namespaceUri){
        return namespaceLocationHints.containsKey(namespaceUri);
    }

    void importSchema(ExprInfo info, String namespaceUri, List<String> locationHints){
        // Hints are recorded before any loading, so hasImport reports true even when the schema is
        // then not found.
        namespaceLocationHints.put(namespaceUri, locationHints);

        MinetraGrammarPoolInternal gp = grammarCatalog.getGrammarPoolInternal();

        //already have grammar for this namespace? -> use it.
        XSDDescription desc = new XSDDescription();
        desc.setNamespace(namespaceUri);
        // The pool is checked by namespace alone, so a grammar cached by an earlier import is
        // reused and the hints are not consulted.
        if(gp.containsGrammar(desc)){
            return;
        }

        //tentative: it is dynamically registered (and perhaps changed):
        if(findASModel(locationHints, namespaceUri, grammarCatalog) != null)
            return;

        boolean found = false;

        Source resolved = null;
        if(resolver != null){
            // When the resolver is absent or returns null, the policy-checked hints below are
            // tried instead.
            resolved = resolver.resolveSchemaImport(info, contextLibrary, namespaceUri, locationHints);
        }

        DomConfigParameters config = new DomConfigParameters(contextLibrary);
        // Returning false from handleError asks the DOM parser to stop at the first reported error
        // rather than continue.
        config.setParameter("error-handler", new DOMErrorHandler(){
            @Override
            public boolean handleError(DOMError error) {
                return false;
            }
        });
        if(resolved != null){
            try {
                if(resolved instanceof DOMSource){
                    /**
                     * Source based on DOM
                     */
                    DOMSource domSource = (DOMSource)resolved;
                    Node node = domSource.getNode();
                    DOMInputSource is = new DOMInputSource(node, resolved.getSystemId());
                    Grammar gram = gp.preParse(namespaceUri, is, config, grammarCatalog);
                    if(gram != null){
                        // Caching under the XML Schema namespace is what lets containsGrammar and
                        // getXSGrammar find it on later imports.
                        gp.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI, new Grammar[]{gram});
                        found = true;
                    }
                } else if (resolved instanceof StreamSource) {
                    /**
                     * Source as a stream
                     */
                    StreamSource streamSource = (StreamSource)resolved;
                    // The stream source's reader, byte stream and public id are copied onto the
                    // Xerces input source, so whichever one the resolver filled is parsed.
                    XMLInputSource is = new XMLInputSource(namespaceUri, resolved.getSystemId(), null);
                    is.setCharacterStream(streamSource.getReader());
                    is.setByteStream(streamSource.getInputStream());
                    is.setPublicId(streamSource.getPublicId());
                    Grammar gram = gp.preParse(namespaceUri, is, config, grammarCatalog);
                    if(gram != null){
                        gp.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI, new Grammar[]{gram});
                        found = true;
                    }
                } else {
                    // Resolver sources other than DOM or stream are reported as a plain error, and
                    // the hints are not tried.
                    reportError(info, "XQST0059", "Could not load schema " + namespaceUri + ", unsupported source type returned by resolver: " + resolved.getClass().getName(), null, false);
                    return;
                }
            } catch (IOException e) {
                // I/O failures are reported with the cause attached, so the exception itself
                // reaches the parse context or is thrown.
                reportError(info, "XQST0059", "Could not load schema " + namespaceUri + " resolved by XQueryResolver", e, true);
                return;
            }
        } else {
            for (String locationHint : locationHints) {
                // Hints the policy rejects are skipped; every approved hint is tried, not just the
                // first, and each grammar that parses is cached.
                if (policy.allowSchemaImport(namespaceUri, locationHint)) {
                    XMLInputSource is = new XMLInputSource(namespaceUri, locationHint, null);
                    try {
                        // Any throwable from parsing one hint is ignored so the remaining hints
                        // are still tried; only a total failure is reported below.
                        Grammar g = gp.preParse(namespaceUri, is, config, grammarCatalog);
                        if(g == null)
                            continue;
                        gp.cacheGrammars(XMLConstants.W3C_XML_SCHEMA_NS_URI, new Grammar[]{g});
                        found = true;
                    } catch (Throwable e) {
                    }
                }
            }
        }

        if (!found) {
            // Reported as a plain error, so with a parse context present the method returns
            // normally.
            reportError(info, "XQST0059", "Could not find schema " + namespaceUri + " at locations " + locationHints, null, false);
        }
    }

    XSModel getModel(String namespace){
        XSModel model = modelsByNamespace.get(namespace);
        if(model == null){
            model = loadModel(namespace);
            // Only non-null models are cached, so a namespace with no model is resolved again on
            // every call.
            if (model != null)
                modelsByNamespace.put(namespace, model);
        }
        return model;
    }

    public XSTypeDefinition getTypeDefinition(QName typeName) {
        String uri = typeName.getNamespaceURI();
        XSModel model = getModel(uri);
        if(model == null)
            return null;

        String localPart = typeName.getLocalPart();
        // Element declarations win over attribute declarations, which win over type definitions:
        // for {ns}price with both an element price and a type price, the element's type is
        // returned.
        XSElementDeclaration elem = model.getElementDeclaration(localPart, uri);
        if(elem != null)
            return elem.getTypeDefinition();
        XSAttributeDeclaration attr = model.getAttributeDeclaration(localPart, uri);
        if(attr != null)
            return attr.getTypeDefinition();
        return model.getTypeDefinition(localPart, uri);
    }

    /**
     * Loads the referenced namespace into a GrammarPool
     * and makes it available from the <code>grammarCatalog</code>.
     */
    private XSModel loadModel(String namespace){
        if(grammarCatalog == null)
            return null;

        // Only the lookups below see the empty-string form; getModel still caches under the key it
        // was given.
        if(namespace == null)
            namespace = "";

        // First source: a grammar already in the pool, such as one cached by importSchema.
        Grammar g = grammarCatalog.getGrammarPoolInternal().getXSGrammar(namespace);
        if(g != null && g instanceof XSGrammar){
            return ((XSGrammar) g).toXSModel();
        }

        Collection<String> locationHints = namespaceLocationHints.get(namespace);

        // Second source: a schema model registered in the catalog, found by hint or by namespace.
        ASModel model = findASModel(locationHints, namespace, grammarCatalog);
        if(model != null)
            return model.getXSModel();

        if(locationHints == null || locationHints.isEmpty())
            return null;

        MinetraGrammarPoolIf grammarPool = grammarCatalog.getGrammarPool();
        XMLSchemaLoader loader = new XMLSchemaLoader();
        // Setting the catalog's pool on the loader lets it reuse grammars already in that pool and
        // add the ones it loads.
        loader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);

        for (String locationHint : locationHints) {
            if (!policy.allowSchemaImport(namespace, locationHint))
                continue;
            XMLInputSource source = new XMLInputSource(namespace, locationHint, null);

            try {
                // The first approved hint that loads wins; exceptions are swallowed so the next
                // hint is tried, and null results when none loads.
                Grammar g2 = loader.loadGrammar(source);
                if(g2 == null)
                    continue;

                return ((SchemaGrammar) g2).toXSModel();
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static ASModel findASModel(Collection<String> locationHints, String namespace, DomCatalog catalog) {
        /**
         * If schema was changed dynamically this cannot be found by lookup-by-key
         * (schemaLocation is irrelevant in namespace in alias) so compare in two
         * steps:
         * (a) try lookup directly by schemaLocation
         * (b) scan the entire set of models by namespace.
         */
        if(locationHints != null) {
            for (String locationHint : locationHints) {
                ASModel model = catalog.getASModelById(locationHint, true);
                if(model != null && model.representsXMLSchema() && namespace.equals(model.getNamespaceURI())){
                    return model;
                }
            }
        }
        // Reached when no hint matches or none was given; the first schema model in catalog order
        // with this namespace wins.
        Iterator<ASModel> models = catalog.getASModels();
        while(models.hasNext()){
            ASModel model = models.next();
            if(model.representsXMLSchema() && namespace.equals(model.getNamespaceURI())){
                return model;
            }
        }
        return null;
    }

    private void reportError(ExprInfo info, String w3cCode, String message, Throwable e, boolean asException) {
        // With no parse context the error is always thrown; otherwise asException chooses between
        // recording the full exception with its cause and recording just code and message.
        if (parseContext == null || asException) {
            MinetraXQueryErrorException exception = (e != null ?
                new MinetraXQueryErrorException(info, w3cCode, e, message) :
                new MinetraXQueryErrorException(info, w3cCode, message));
            if (parseContext == null){
                throw exception;
            }
            parseContext.addError(exception);
        }else{
            parseContext.addError(info, w3cCode, message);
        }
    }

}
