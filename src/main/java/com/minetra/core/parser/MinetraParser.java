/*
 * Configures a pooled Xerces XNI parser from a DomConfiguration and runs it to build a
 * DomDocument, a result element or a standalone DTD schema document. Each public entry point calls
 * setupParser, which borrows a parser package from the static pool, sets its features and
 * properties and wires in new document, DTD, error and entity handlers. parseFile then runs the
 * parse and turns failures into MinetraException, and the package goes back to the pool. Per-parse
 * state lives in instance fields shared by these steps, so setupParser must run before parseFile,
 * and one instance handles one parse at a time. Each pooled package records its initial feature
 * and property values, so a reused package starts again from those values.
 */
package com.minetra.core.parser;

import com.google.common.collect.ImmutableList;
import com.minetra.core.Loggers;
import com.minetra.dom.DomBuilderConfiguration;
import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomDocumentType;
import com.minetra.dom.DomNode;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.xs.MinetraXSSchemaLocator;
import com.minetra.error.MinetraException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.parsers.XMLParser;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.slf4j.Logger;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXException;

/**
 * This class takes care of setting up and executing an XML parser for an XML
 * input source.
 *
 */
public class MinetraParser
{
    /** Features that will be reset to their original state if the parser is reused. **/
    private static final List<String> FEATURES = ImmutableList.of(
            "http://xml.org/sax/features/namespace-prefixes",
            "http://xml.org/sax/features/namespaces",
            "http://apache.org/xml/features/scanner/notify-char-refs",
            "http://apache.org/xml/features/scanner/notify-builtin-refs",
            "http://apache.org/xml/features/validation/dynamic",
            "http://xml.org/sax/features/validation",
            "http://apache.org/xml/features/validation/schema",
            "http://apache.org/xml/features/validation/schema/normalized-value");

    /** Properties that will be reset to their original state if the parser is reused. **/
    private static final List<String> PROPERTIES = ImmutableList.of(
            "http://java.sun.com/xml/jaxp/properties/schemaLanguage",
            "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
            "http://apache.org/xml/properties/schema/external-schemaLocation",
            "http://apache.org/xml/properties/internal/grammar-pool",
            "http://apache.org/xml/properties/security-manager");

    private final MinetraDomImplementation domImplementation;
    /**
     * Taken from the package borrowed in setupParser, and used until that package is released
     * after the parse.
     */
    private XMLParserConfiguration parserConfig;
    /**
     * Created anew for each parse in setupParser. After the parse it still holds the built
     * document or result element that the public methods return.
     */
    private MinetraDocumentHandler docHandler;
    /**
     * Assigned only when a full document is parsed with minetra-store-schema on. Otherwise it
     * keeps whatever an earlier parse on this instance left, and it may be null.
     */
    private MinetraDtdHandler dtdHandler;
    private final DomConfiguration config;
    private final LSParserFilter filter;
    /**
     * When set, each parse fills this document instead of letting the handler supply one, and
     * failure cleanup empties only this document.
     */
    private DomDocument targetDocument;
    /**
     * The package borrowed from XMLParserPool for the current parse.
     */
    private XMLParserPackage parserPackage;

    private static final Logger LOGGER = Loggers.getCoreLogger();

    /**
     * Uses a new DomBuilderConfiguration for this implementation and no LSParserFilter.
     */
    public MinetraParser(MinetraDomImplementation domImplementation)
    {
        this(domImplementation, new DomBuilderConfiguration(domImplementation), null);
    }

    public MinetraParser(MinetraDomImplementation domImplementation, final DomConfiguration config, final LSParserFilter filter)
    {
        this.domImplementation = domImplementation;
        this.config = config;
        this.filter = filter;

    }

    /**
     * The document is handed to the document handler of every later parse. Passing null stops
     * supplying one.
     */
    public void setDocumentSource(DomDocument doc)
    {
        targetDocument = doc;
    }

    /**
     * Turns option bits into config parameters: validate and entities are on unless their bit is
     * set, and the other four are on only when their bit is set. For example, options holding only
     * PARSER_NAMESPACES_ENABLED give validate true, namespaces true, entities true, and
     * whitespace, catalog-ignore and psvi false. These values stay on the shared config for later
     * parses.
     */
    public DomDocument parseDocument(URL url, XMLInputSource source, int options) throws SAXException
    {
        config.setParameter("validate",                (options & MinetraLibraryIf.PARSER_NO_VALIDATION)    == 0);
        config.setParameter("namespaces",              (options & MinetraLibraryIf.PARSER_NAMESPACES_ENABLED)    != 0);
        config.setParameter("element-content-whitespace",               (options & MinetraLibraryIf.PARSER_KEEP_WHITESPACES)    != 0);
        config.setParameter("minetra-ignore-catalog",    (options & MinetraLibraryIf.PARSER_IGNORE_CATALOG) != 0);
        config.setParameter("entities",                (options & MinetraLibraryIf.PARSER_OMIT_ENTITY_REFERENCES) == 0);
        config.setParameter("minetra-psvi",              (options & MinetraLibraryIf.PARSER_PSVI) != 0);
        // The boolean overload takes this as createResultElement. Passing false makes it return
        // the document, which the cast relies on.
        final boolean dtdOnly = false;
        return (DomDocument) parseDocument(url, source, dtdOnly);
    }

    public DomNode parseDocument(URL url, XMLInputSource source, boolean createResultElement) throws SAXException
    {
        // A given URL is opened and closed at once only to check that it can be read. An
        // unreadable URL ends the call with FILE_NOT_FOUND before any parser is taken from the
        // pool.
        if (url != null)
        {
            try
            {
                InputStream is = url.openStream();
                is.close();
            }
            catch (final IOException ioe)
            {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, ioe, String.valueOf(url));
            }
        }

        final boolean dtdOnly = false;
        // The base URI feeds schema location resolution in setupParser. With no URL it comes from
        // the source, so the source must then be non-null.
        final String baseUri = url == null ? source.getSystemId() : url.toString();

        this.setupParser(dtdOnly, baseUri, createResultElement);
        this.parseFile(url, source, dtdOnly, createResultElement);
        // The package goes back to the pool once the parse succeeds. The results stay in the
        // handlers built for this parse, so reading them afterwards does not touch the pooled
        // parser.
        XMLParserPool.releasePackage(parserPackage);

        if (createResultElement)
        {
            // In result-element mode no doctype, schema storage or schema-type handling is done.
            return docHandler.getResultElement();
        }
        else
        {
            DomDocument document = docHandler.getDocument();

            DomDocumentType docType = null;
            // storeDtd relies on dtdHandler, which setupParser created for this parse because this
            // same flag was set and createResultElement is false.
            if (config.getBoolean("minetra-store-schema"))
            {
                // Only handle it if we are required to store the schemas.
                DomSchemaDocument internalSubset = storeDtd();
                docType = document.getDoctype();
                if (docType != null)
                {
                    // The public identifier comes from the document handler, which storeDtd may
                    // just have filled with a generated one.
                    docType.setPublicId(docHandler.getPublicIdentifier());
                    if (internalSubset != null)
                    {
                        docType.setInternalSubset(internalSubset);
                    }
                }

            }

            // Synchronize the parser config with the document config afterwards.
            config.syncDocConfig(document.getDomConfig());

            // Set the document config schema-type to the value used during parsing,
            // or derive it from the doctype and the schema locations if none was set.
            String schemaType = (String) config.getParameter("schema-type");
            // A doctype gives the XML DTD type, and any schema location on the document or its
            // root element overrides that with XML Schema. With neither, schemaType stays null and
            // null is stored.
            if (schemaType == null)
            {
                if (docType != null)
                {
                    schemaType = "http://www.w3.org/TR/REC-xml";
                }

                // Index 0 holds the no-namespace location and index 1 the namespaced locations,
                // the same pair layout setupParser applies.
                final String[] schemaLocs = MinetraXSSchemaLocator.getSchemaLocation(document.getDocumentElement());
                if (document.getSchemaLocation() != null || schemaLocs[0] != null || schemaLocs[1] != null)
                {
                    schemaType = "http://www.w3.org/2001/XMLSchema";
                }
            }

            document.getDomConfig().setParameter("schema-type", schemaType);

            return document;
        }
    }

    /**
     * Parses a DTD by building a small wrapper document whose doctype points at it, then returns
     * the external subset schema built by the DTD handler.
     */
    public DomSchemaDocument parseDtd(String url, XMLInputSource dtdSource) throws SAXException
    {
        DomSchemaDocument dtdDoc = null;
        final boolean dtdOnly = true;
        // Validation is forced on, and the change stays on the shared config afterwards.
        config.setParameter("validate", true);

        StringBuilder fakeDoc = new StringBuilder();

        fakeDoc.append("<?xml version=\"1.0\"?>\n");

        fakeDoc.append("<!DOCTYPE FakeUniqueRoot356 ");
        // Without a source, the DTD is referenced by its system identifier url. With a source, the
        // reserved public identifier is used with an empty system identifier, and the entity
        // resolver answers that identifier with dtdSource.
        if (dtdSource == null)
        {
            fakeDoc.append("SYSTEM \"");
            fakeDoc.append(url);
            fakeDoc.append('"');
        }
        else
        {
            fakeDoc.append("PUBLIC \"");
            fakeDoc.append(MinetraXMLEntityResolver.PUBLIC_DTDPARSE_IDENTIFIER);
            fakeDoc.append("\" \"\"");
        }
        fakeDoc.append("[\n");

        fakeDoc.append("<!ELEMENT FakeUniqueRoot356 EMPTY>\n");

        fakeDoc.append("]>\n");
        fakeDoc.append("<FakeUniqueRoot356></FakeUniqueRoot356>\n");

        // The wrapper text is read from a StringReader, so it has no system ID and no base URI.
        final XMLInputSource source = new XMLInputSource(null, null, null, new StringReader(fakeDoc.toString()), null);

        // createResultElement is false here, but dtdHandler is built only when
        // minetra-store-schema is set. Otherwise dtdDoc depends on a handler left from an earlier
        // parse, or stays null.
        this.setupParser(dtdOnly, null, false);

        if (dtdSource != null)
        {
            // If passed dtd source is given to the parser.
            MinetraXMLEntityResolver resolver = (MinetraXMLEntityResolver) parserConfig.getEntityResolver();
            // This must follow setupParser, which creates the resolver that this call configures.
            resolver.setParserSource(dtdSource);
        }

        this.parseFile(null, source, dtdOnly, false);
        XMLParserPool.releasePackage(parserPackage);

        final DomDocument document = docHandler.getDocument();
        if (document != null)
        {
            // The wrapper document's children are cleared only when a target document was set,
            // since removeParsedDocument does nothing otherwise.
            removeParsedDocument();
            if (dtdHandler != null)
            {
                dtdDoc = dtdHandler.getExternalSubsetDoc();
                final DomSchemaDocument internalSubset = dtdHandler.getInternalSubsetDoc();
                if (internalSubset != null)
                {
                    // The wrapper's internal subset holds only the placeholder element
                    // declaration, so it is deleted and only the external subset is returned.
                    internalSubset.deleteBasicLibraryChild();
                }
            }
        }
        return dtdDoc;
    }

    /**
     * Features are mostly only switched on here. This works because a reused package has already
     * been reset to its recorded values in XMLParserPool.getPackage, and a new package starts with
     * them.
     */
    private void setupParser(boolean dtdOnly, String baseUri, boolean createResultElement)
    {
        parserPackage = XMLParserPool.getPackage();
        parserConfig = parserPackage.getParserConfig();

        // namespace-prefixes is registered as a recognized feature when the package is created,
        // which lets this call set it.
        parserConfig.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

        if (!config.getBoolean("namespaces"))
        {
            parserConfig.setFeature("http://xml.org/sax/features/namespaces", false);
        }

        if (config.getBoolean("minetra-character-references"))
        {
            parserConfig.setFeature("http://apache.org/xml/features/scanner/notify-char-refs", true);
        }

        if (config.getBoolean("minetra-predefined-entities"))
        {
            parserConfig.setFeature("http://apache.org/xml/features/scanner/notify-builtin-refs", true);
        }
        final boolean validate = config.getBoolean("validate");
        final boolean validateIfSchema = config.getBoolean("validate-if-schema");
        // validate-if-schema takes precedence: when both are true, only the dynamic validation
        // feature is set.
        if (validate || validateIfSchema)
        {
            final Object schemaType = config.getParameter("schema-type");
            if (validateIfSchema)
            {
                parserConfig.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            }
            else if (validate)
            {
                parserConfig.setFeature("http://xml.org/sax/features/validation", true);
            }

            // A null schema type turns on XML Schema validation without naming a schema language.
            // Any other non-schema type, such as the DTD type, leaves only the validation or
            // dynamic feature.
            if (schemaType == null || schemaType.equals("http://www.w3.org/2001/XMLSchema"))
            {
                parserConfig.setFeature("http://apache.org/xml/features/validation/schema", true);

                if(!config.getBoolean("datatype-normalization")) {
                    parserConfig.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", false);
                }

                if (schemaType != null)
                {
                    parserConfig.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage", schemaType);
                }
            }

            // External schema locations are applied only when validating. Either entry of the
            // returned pair may be null and is then skipped.
            String schemaLocation = config.getSchemaLocation();
            if (schemaLocation != null)
            {
                final String[] schemaLocations = MinetraXSSchemaLocator.getSchemaLocation(getCatalog(), schemaLocation,  baseUri, config);
                if (schemaLocations[0] != null)
                {
                    parserConfig.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                                             schemaLocations[0]);
                }
                if (schemaLocations[1] != null)
                {
                    parserConfig.setProperty(
                                "http://apache.org/xml/properties/schema/external-schemaLocation", schemaLocations[1]);
                }
            }
        }

        // A new document handler is made for each parse, so no document state from an earlier
        // parse carries over. It must exist before the error handler, DTD handler and entity
        // resolver, which all refer to it.
        docHandler = new MinetraDocumentHandler(domImplementation, config, filter, createResultElement);
        if (targetDocument != null)
        {
            docHandler.setDocument(targetDocument);
        }
        parserConfig.setDocumentHandler(docHandler);

        // One wrapper instance is shared by the parser and the document handler, so parseFile sees
        // every error and fatal error in one count.
        final MinetraErrorHandler errorHandler = new MinetraErrorHandler(config.getErrorHandler());
        parserConfig.setErrorHandler(errorHandler);
        docHandler.setErrorHandler(errorHandler);

        // DTD storage is skipped in result-element mode.
        if (!createResultElement &&
            config.getBoolean("minetra-store-schema"))
        {
            dtdHandler = new MinetraDtdHandler(domImplementation, docHandler, config);
            if (config.getBoolean("minetra-store-schema-only-internal-subset"))
            {
                // Only the internal subset is kept, so no grammar pool is installed either.
                dtdHandler.setNoExternalDtdBuild();
            }
            else
            {
                // The grammar pool is only set when not parsing a DTD on its own
                if (!dtdOnly)
                {
                    // The catalog's grammar pool lets DTD grammars be shared across parses.
                    // resetConfig puts back the recorded value when the package is reused.
                    parserConfig.setProperty("http://apache.org/xml/properties/internal/grammar-pool", getCatalog().getGrammarPoolInternal());
                }
            }

            parserConfig.setDTDHandler(dtdHandler);
            docHandler.setDtdHandler(dtdHandler);
        }

        // The resolver receives dtdHandler, which may be null or left over from an earlier parse
        // when schema storage is off.
        final MinetraXMLEntityResolver entityResolver = new MinetraXMLEntityResolver(config, docHandler, dtdHandler);
        parserConfig.setEntityResolver(entityResolver);

        // The security manager is installed only when configured. Otherwise the package keeps its
        // recorded property value.
        final org.apache.xerces.util.SecurityManager securityManager =
                (org.apache.xerces.util.SecurityManager) config.getParameter("minetra-security-manager");
        if (securityManager != null)
        {
            parserConfig.setProperty("http://apache.org/xml/properties/security-manager", securityManager);
        }
    }

    private DomCatalog getCatalog()
    {
        return config.getCatalog();
    }

    private void parseFile(URL url, XMLInputSource source, boolean dtdOnly, boolean createResultElement) throws SAXException
    {
        final MinetraErrorHandler errorHandler = (MinetraErrorHandler) parserConfig.getErrorHandler();
        try
        {
            // For a source without a URL, the resolver is primed so it can answer the reserved
            // public identifier; in DTD mode parseDtd primes it instead. With a URL, the given
            // source is replaced by one that uses the URL as its system ID.
            if (url == null)
            {
                if (!dtdOnly)
                {
                    MinetraXMLEntityResolver resolver = (MinetraXMLEntityResolver) parserConfig.getEntityResolver();
                    resolver.setParserSource(source);
                }
            }
            else
            {
                source = new XMLInputSource(null, url.toString(), null);
            }
            parserPackage.getParser().parse(source);
        }
        catch (final IOException ioe)
        {
            // Partial output is removed before rethrowing, except in result-element mode.
            if (!createResultElement)
            {
                removeParsedData(ioe);
            }
            final int errorCode;
            // FileNotFoundException maps to 902 and any other IOException to 900, both with an
            // empty message argument.
            if (ioe instanceof FileNotFoundException)
            {
                errorCode = 902;
            }
            else
            {
                errorCode = 900;
            }

            throw new MinetraException(errorCode, ioe, "");
        }
        catch (final RuntimeException e)
        {
            if (!createResultElement)
            {
                removeParsedData(e);
            }

            // An XNIException wraps the real cause. With no cause it becomes a
            // MinetraSAXException, a runtime cause is rethrown bare, and a checked cause becomes
            // PARSE_ERROR carrying its message. Any other runtime exception passes through
            // unchanged.
            if (e instanceof XNIException)
            {
                final Exception caughtException = ((XNIException) e).getException();
                if (caughtException == null)
                {
                    throw new MinetraSAXException(e);
                }
                else if (caughtException instanceof RuntimeException)
                {
                    throw (RuntimeException) caughtException;
                }
                else
                {
                    throw new MinetraException(MinetraException.PARSE_ERROR, caughtException, caughtException.getMessage());
                }
            }
            else
            {
                throw e;
            }
        }

        // Fatal errors always count, but ordinary errors count only when validating. When a user
        // error handler is configured, the errors are left to it and the partial result is
        // returned.
        if (errorHandler.getNrFatalErrors() > 0 || ((config.getBoolean("validate") || config.getBoolean("validate-if-schema"))
                && errorHandler.getNrErrors() > 0))
        {
            // Errors are only thrown when no error handler is configured
            if (config.getErrorHandler() == null)
            {
                if (!createResultElement)
                {
                    removeParsedData();
                }
                throw new MinetraException(MinetraException.PARSE_ERROR, errorHandler.getErrors());
            }
        }
    }


    /**
     * Cleanup runs while an exception is already in flight. If cleanup itself fails, the original
     * exception is only logged, and INTERNAL_ERROR wrapping the cleanup failure is thrown instead.
     */
    private void removeParsedData(Exception origExc)
    {
        try
        {
            removeParsedData();
        }
        catch (final Exception e)
        {
            LOGGER.error("Original exception during parsing: ", origExc);
            throw new MinetraException(MinetraException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Registers the external DTD subset in the catalog under the document's public ID unless the
     * catalog already holds one, and returns the internal subset for the doctype. Empty subsets
     * are dropped: an empty internal subset is also deleted from its parent, while an empty
     * external subset is just ignored.
     */
    private DomSchemaDocument storeDtd()
    {
        String publicId = docHandler.getPublicIdentifier();
        final String systemId = docHandler.getSystemIdentifier();

        DomSchemaDocument internalSubset = dtdHandler.getInternalSubsetDoc();
        DomSchemaDocument externalSubset = dtdHandler.getExternalSubsetDoc();

        if (internalSubset != null && internalSubset.isEmpty())
        {
            internalSubset.deleteBasicLibraryChild();
            internalSubset = null;
        }

        if (externalSubset != null && externalSubset.isEmpty())
        {
            externalSubset = null;
        }

        final DomCatalog catalog = getCatalog();
        // When publicId is null, the lookup runs with null. Any ID generated by ensurePublicId is
        // written back to the document handler, so parseDocument then sets it on the doctype.
        if (catalog.getSchemaDocumentByPublicId(publicId, true) == null)
        {
            if (externalSubset != null)
            {
                if (publicId == null)
                {
                    publicId = externalSubset.ensurePublicId();
                    docHandler.setPublicId(publicId);
                }

                // The subset is appended to the catalog before its identifiers are set.
                catalog.appendChild(externalSubset);
                externalSubset.setPublicId(publicId);
                externalSubset.setSystemId(systemId);
            }
        }

        return internalSubset;
    }

    /**
     * Does nothing when the handler holds no document.
     */
    private void removeParsedData()
    {
        final DomDocument document = docHandler.getDocument();
        if (document != null)
        {
            removeParsedDocument();
            removeParsedDtd();
        }
    }

    /**
     * Only a caller-supplied target document is emptied, child by child from the end. A document
     * the handler supplied itself is left as it is.
     */
    private void removeParsedDocument()
    {
        if (docHandler != null)
        {
            DomDocument document = docHandler.getDocument();
            if (document != null && targetDocument != null)
            {
                while (document.getLastChild() != null)
                {
                    document.removeChild(document.getLastChild());
                }
            }
        }
    }

    /**
     * Only the internal subset is deleted. An external subset is left alone.
     */
    private void removeParsedDtd()
    {
        if (dtdHandler != null)
        {
            final DomSchemaDocument document =  dtdHandler.getInternalSubsetDoc();
            if (document != null)
            {
                document.deleteBasicLibraryChild();
            }
        }
    }

    /** Reset the XMLParserPool so the GC can reclaim all resources held by the pool.**/
    static void resetPool()
    {
        XMLParserPool.reset();
    }

    /** Get the number of available parsers.
     *
     * @return the number of pooled parser packages
     */
    static int getPoolSize()
    {
        return XMLParserPool.getSize();
    }

    /** A pool of XMLParsers used to reduce the overhead of creating parsers. **/
    private static final class XMLParserPool
    {
        /**
         * Capacity is twice the processor count, but at least 16: 4 processors give 16 and 12 give
         * 24. It bounds only the idle packages kept, not how many parsers are in use at once.
         */
        private static final int MAX_PARSER_COUNT = Math.max(16, Runtime.getRuntime().availableProcessors()*2);
        private static final LinkedBlockingDeque<XMLParserPackage> PARSERPACKAGES = new LinkedBlockingDeque<XMLParserPackage>(MAX_PARSER_COUNT);

        /** Obtain a XMLParserPackage from the pool or create a new one.
         *
         * @return XMLParserPackage
         */
        private static  XMLParserPackage getPackage()
        {
            // poll never blocks. With an empty pool a new package is built, so callers never wait.
            final XMLParserPackage result = PARSERPACKAGES.poll();
            if(result == null)
            {
                return new XMLParserPackage();
            }
            else
            {
                // A reused package is reset to its recorded values before it is handed out; a new
                // package already holds them.
                result.resetConfig();
                return result;
            }
        }

        /** XMLParserPackage to pool.
         *
         * @param parserPackage
         */
        private static void releasePackage(final XMLParserPackage parserPackage)
        {
            // offer drops the package silently when the pool is full, leaving it to the garbage
            // collector.
            PARSERPACKAGES.offer(parserPackage);
        }

        /** Reset the pool.
         *
         */
        private static void reset()
        {
            // Only idle packages are dropped. Packages in use are still offered back by
            // releasePackage later.
            PARSERPACKAGES.clear();
        }

        private static int getSize()
        {
            return PARSERPACKAGES.size();
        }
    }


    /** Wrapper to keep an XMLParser instance together with its XMLParserConfiguration.
     *
     */
    private static final class XMLParserPackage
    {
        private final XMLParser parser;
        /**
         * XML11Configuration reads both XML 1.0 and XML 1.1 input.
         */
        private final XMLParserConfiguration parserConfig = new XML11Configuration();
        private final Map<String, Boolean> featureMap;
        private final Map<String, Object> propertyMap;
        /**
         * The DTD handler the configuration had before any setDTDHandler call. resetConfig
         * restores it, so a MinetraDtdHandler from an earlier parse is not kept.
         */
        private final XMLDTDHandler originalDtdHandler;

        private XMLParserPackage()
        {
            // This must come before anything reads or sets namespace-prefixes, which both the
            // snapshot below and setupParser do.
            parserConfig.addRecognizedFeatures(new String[] {"http://xml.org/sax/features/namespace-prefixes"});
            parser = new XMLDocumentParser(parserConfig);
            originalDtdHandler = parserConfig.getDTDHandler();

            // The values are recorded right after construction, before any parse changes them.
            featureMap = new HashMap<String, Boolean>();
            for(final String feature : FEATURES)
            {
                featureMap.put(feature, parserConfig.getFeature(feature));
            }

            propertyMap = new HashMap<String, Object>();
            for (final String property : PROPERTIES)
            {
                propertyMap.put(property, parserConfig.getProperty(property));
            }
        }

        private XMLParser getParser()
        {
            return parser;
        }

        private XMLParserConfiguration getParserConfig()
        {
            return parserConfig;
        }

        /**
         * Writes back every recorded feature and property value and the original DTD handler, so
         * settings from the previous parse do not carry into the next one.
         */
        private void resetConfig()
        {
            for (final Map.Entry<String, Boolean> entry : featureMap.entrySet())
            {
                parserConfig.setFeature(entry.getKey(), entry.getValue());
            }

            for (final Map.Entry<String, Object> entry : propertyMap.entrySet())
            {
                parserConfig.setProperty(entry.getKey(), entry.getValue());
            }

            parserConfig.setDTDHandler(originalDtdHandler);
        }
    }
}
