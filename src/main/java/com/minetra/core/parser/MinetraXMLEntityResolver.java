/*
 * Resolves external entities for the parser. Schema grammar requests go to a
 * MinetraXSEntityResolver created on first use. Other entities go first to a user
 * LSResourceResolver from the resource-resolver parameter, then to the catalog. A reserved public
 * identifier lets MinetraParser supply a prepared source through setParserSource, which is
 * returned for that identifier. When a document handler is present, the catalog is consulted only
 * while the handler is inside the DTD, and a catalog hit tells the DTD handler not to build the
 * external subset again.
 */
package com.minetra.core.parser;

import com.minetra.dom.DomCatalog;
import com.minetra.dom.DomConfiguration;
import com.minetra.dom.as.DomSchemaDocument;
import com.minetra.dom.loadsave.MinetraDOMInputSource;
import com.minetra.dom.xs.MinetraXSEntityResolver;

import java.io.IOException;
import java.io.StringReader;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * This entity resolver can handle the resolution of XML schema and DTDs. It
 * will by default try to resolve entities using the local catalogs. However
 * by setting the "resource-resolver" configuration parameter, the resolution
 * is first delegated to the custom resolver.
 *
 */
public class MinetraXMLEntityResolver implements XMLEntityResolver
{
    /**
     * Reserved public ID used by MinetraParser's wrapper documents. Requests carrying it skip the
     * user resolver and receive parserSource.
     */
    public static final String PUBLIC_DTDPARSE_IDENTIFIER = "minetra:schemaparse356";

    private final DomConfiguration config;

    private final DomCatalog catalog;

    private final DOMErrorHandler errorHandler;

    private final MinetraDocumentHandler docHandler;

    private final MinetraDtdHandler dtdHandler;

    /**
     * Set by MinetraParser before parsing and returned for the reserved identifier. It is null if
     * never set.
     */
    private XMLInputSource parserSource;

    /**
     * Built on the first schema request and reused for the life of this resolver.
     */
    private XMLEntityResolver xmlSchemaEntityResolver;

    /**
     * With no document or DTD handler, catalog lookups are not limited to doctype processing.
     */
    public MinetraXMLEntityResolver(DomConfiguration config)
    {
        this(config, (MinetraDocumentHandler) null, (MinetraDtdHandler) null);
    }

    MinetraXMLEntityResolver(DomConfiguration config, DomCatalog catalog,
            DOMErrorHandler errorHandler)
    {
        this(config, catalog, errorHandler, null, null);
    }

    MinetraXMLEntityResolver(DomConfiguration config,
            MinetraDocumentHandler docHandler, MinetraDtdHandler dtdHandler)
    {
        // The catalog and error handler are read from config here, so config must be non-null on
        // this path.
        this(config, config.getCatalog(), config.getErrorHandler(), docHandler,
                dtdHandler);
    }

    private MinetraXMLEntityResolver(DomConfiguration config,
            DomCatalog catalog, DOMErrorHandler errorHandler,
            MinetraDocumentHandler docHandler, MinetraDtdHandler dtdHandler)
    {
        this.config = config;
        this.catalog = catalog;
        this.errorHandler = errorHandler;
        this.docHandler = docHandler;
        this.dtdHandler = dtdHandler;
    }

    public void setParserSource(final XMLInputSource source)
    {
        parserSource = source;
    }

    @Override
    public XMLInputSource resolveEntity(
            final XMLResourceIdentifier resourceIdentifier) throws IOException
    {
        if (this.isXMLSchemaIdentifier(resourceIdentifier))
        {
            if (this.xmlSchemaEntityResolver == null)
            {
                this.xmlSchemaEntityResolver = new MinetraXSEntityResolver(
                        this.errorHandler, this.config, this.catalog);
            }
            return this.xmlSchemaEntityResolver.resolveEntity(resourceIdentifier);
        }
        else
        {
            // config can be null only through the package-private constructor that takes a catalog
            // directly.
            if (this.config != null)
            {
                final LSResourceResolver userEntityHandler = (LSResourceResolver) this.config
                        .getParameter("resource-resolver");
                if (userEntityHandler != null)
                {
                    final String publicId = resourceIdentifier.getPublicId();

                    // The reserved identifier never reaches the user resolver, so a user resolver
                    // cannot replace the prepared DTD source.
                    if (!(MinetraXMLEntityResolver.PUBLIC_DTDPARSE_IDENTIFIER
                            .equals(publicId)))
                    {
                        /* A resource resolver is given to the builder. Use it to obtain the input source. */
                        final String namespace = resourceIdentifier.getNamespace();
                        final String systemId = resourceIdentifier.getLiteralSystemId();
                        final String baseURI = resourceIdentifier.getBaseSystemId();

                        // The resource type is assumed to be XML.
                        final LSInput inputSource = userEntityHandler
                                .resolveResource(
                                        "http://www.w3.org/TR/REC-xml",
                                        namespace, publicId, systemId,
                                        baseURI);
                        // A null answer from the user resolver falls through to catalog
                        // resolution.
                        if (inputSource != null)
                        {
                            return MinetraDOMInputSource
                                    .domInputSourceToXMLInputSource(inputSource);
                        }
                    }
                }
            }

            return this.determineEntityResolution(resourceIdentifier);
        }
    }

    private XMLInputSource determineEntityResolution(
            final XMLResourceIdentifier resourceIdentifier)
    {
        // minetra-ignore-catalog turns off both the reserved-identifier answer and the catalog
        // lookup. The method then returns null, and the parser falls back to its default
        // resolution.
        if (this.config == null
                || !this.config.getBoolean("minetra-ignore-catalog"))
        {
            final String publicId = resourceIdentifier.getPublicId();

            if (publicId != null
                    && publicId.equals(MinetraXMLEntityResolver.PUBLIC_DTDPARSE_IDENTIFIER))
            {
                return this.parserSource;
            }

            // Outside the DTD, for example for general entities in content, the catalog is not
            // consulted.
            if (this.docHandler == null
                    || this.processingDocTypeNode())
            {
                final DomSchemaDocument entityRepresentation = this.catalog
                        .resolveSchema(publicId);
                if (entityRepresentation != null)
                {
                    // A catalog hit means the DTD is already stored, so the DTD handler is told
                    // not to build it again, and the document takes the stored schema's public ID.
                    // This relies on docHandler being non-null whenever dtdHandler is.
                    if (this.dtdHandler != null)
                    {
                        this.dtdHandler.setNoExternalDtdBuild();
                        this.docHandler.setPublicId(entityRepresentation.getPublicId());
                    }

                    // The stored schema is turned back into DTD text and parsed from a reader with
                    // no system ID.
                    final String outputText = entityRepresentation.toDtdString();
                    return new XMLInputSource(null, null, null,
                            new StringReader(outputText), null);
                }
            }
        }
        return null;
    }

    private boolean isXMLSchemaIdentifier(
            final XMLResourceIdentifier resourceIdentifier)
    {
        // Only grammar requests whose type is the XML Schema namespace go to the schema resolver.
        // DTD grammar descriptions take the general path.
        return resourceIdentifier instanceof XMLGrammarDescription
                && ((XMLGrammarDescription) resourceIdentifier).getGrammarType()
                        .equals("http://www.w3.org/2001/XMLSchema");
    }

    private boolean processingDocTypeNode()
    {
        return this.docHandler.isInsideDtd();
    }
}
