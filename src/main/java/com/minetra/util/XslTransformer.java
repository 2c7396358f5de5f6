package com.minetra.util;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A class that makes an XSL transformation easy. When using namespaces inside
 * the XSL stylesheet (xsl:apply-templates, xsl:value-of, etc), don't forget to
 * define the namespaces in the document element of the XSL stylesheet!
 */
public class XslTransformer implements MinetraTransformerIf {


    @Override
    public Document transformToDocument(DOMImplementation docCreator, Node xmlSource, Document xslSource) {
        // DOMResult appends the output to the document node, and a document may hold only one
        // element. The placeholder root is removed so the transform can supply its own.
        Document result = docCreator.createDocument("", "Result", null);
        Node rootElem = result.getDocumentElement();
        result.removeChild(rootElem);

        transform(xmlSource, xslSource, new DOMResult(result));

        return result;
    }

    @Override
    public void transformToStream(Node xmlSource, Document xslSource, Writer writer) {
        transform(xmlSource, xslSource, new StreamResult(writer));
    }

    @Override
    public String transformToString(Node xmlSource, Document xslSource) {
        // This is the StringWriter imported from com.minetra.util.interfaces, not java.io's. The
        // output is read back through toString.
        StringWriter result = new StringWriter();
        transformToStream(xmlSource, xslSource, result);

        return result.toString();
    }

    /**
     * Performs an XSLT transformation <code>xmlSource</code> using the
     * stylesheet <code>xslSource</code> and writes the result to the Result
     * <code>result</code>.
     * 
     * @param xmlSource
     *            the XML document DOM to use
     * @param xslSource
     *            the XSLT document DOM to use, or <code>null</code> for an
     *            identity transformation
     * @param result
     *            the Result where the result will be written to
     */
    static void transform(Node xmlSource, Document xslSource, Result result) {   
        try {
            TransformerFactory tFactory = null;            
            URIResolver myResolver = null; // This resolver handles url's with
            // the minetra: scheme
            try {
                // Only DomNode sources carry a session. Other nodes are transformed without minetra:
                // resolution.
                if (xmlSource instanceof DomNode) {
                    Session session = ((DomNode) xmlSource).getSession();
                    myResolver = new MinetraUriResolver(session);
                }
            } catch (Exception e) {
                // no session available, transform without the minetra: resolver
                myResolver = null;
            }

            // Create the transformer factory
            tFactory = TransformerFactory.newInstance();

            // Set up the URIResolver.
            if (myResolver != null) {
                // The factory's resolver serves xsl:include and xsl:import while the stylesheet is
                // compiled.
                tFactory.setURIResolver(myResolver);
            }
            Transformer transformer;
            if (xslSource == null) {
                // With no stylesheet, the transformer copies the source unchanged.
                transformer = tFactory.newTransformer();
            } else {
                transformer = tFactory.newTransformer(new DOMSource(xslSource));
            }

            // Set the URIResolver
            if (myResolver != null) {
                // The transformer's resolver serves document() calls made during the
                // transformation itself.
                transformer.setURIResolver(myResolver);
            }
            // Set a custom error listener.
            transformer.setErrorListener(new ThrowingErrorListener());

            // Do the transformation
            transformer.transform(new DOMSource(xmlSource), result);
        } catch (Exception e) {
            // Every failure, including errors thrown by the error listener and the resolver, ends
            // up under code 2100.
            throw new MinetraException(MinetraException.TRANSFORM_EXCEPTION, e);
        }
    }

    /**
     * An XSLT URIResolver that handles minetra:... URIs. A query may follow the
     * path after a '#'; an enclosing xpointer(...) is stripped from it.
     */
    private static class MinetraUriResolver implements URIResolver {
        private static final String MINETRA_PREFIX = "minetra:";

        private static final String HASH_MARK = "#";

        private final MinetraSessionIf session;

        public MinetraUriResolver(MinetraSessionIf session) {
            this.session = session;
        }

        @Override
        public Source resolve(String href, String base) throws TransformerException {
            // A relative href is resolved against the library of an minetra: base. For example,
            // base "minetra:/lib/" or "minetra:/lib/b.xsl" with href "a.xsl" gives
            // "minetra:/lib/a.xsl". Any other URI returns null so the processor resolves it itself.
            if ((base != null && base.startsWith(MINETRA_PREFIX)) || href.startsWith(MINETRA_PREFIX)) {
                String absolute = href.startsWith(MINETRA_PREFIX) ? href
                        : base.substring(0, Math.max(base.lastIndexOf('/') + 1, MINETRA_PREFIX.length())) + href;
                String suffix = absolute.substring(MINETRA_PREFIX.length());
                // Makes the path absolute from the database root, e.g. "minetra:lib/x.xml" becomes
                // "/lib/x.xml".
                String pathQuery = suffix.startsWith("/") ? suffix : "/" + suffix;

                String path;
                String query;
                // Splits at the first '#'. For example, "/lib/doc.xml#//item" gives path
                // "/lib/doc.xml" and query "//item".
                if (pathQuery.indexOf(HASH_MARK) != -1) {
                    path = pathQuery.substring(0, pathQuery.indexOf(HASH_MARK));
                    query = pathQuery.substring(pathQuery.indexOf(HASH_MARK) + 1);
                } else {
                    path = pathQuery;
                    query = null;
                }
                MinetraLibraryChildIf contextNode = session.getDatabase().getRoot().getByPath(path);
                if (contextNode != null) {
                    // The system id leaves out the query, so references inside the result resolve
                    // against the library path.
                    String systemId = MINETRA_PREFIX + path;
                    if (query == null) { // No query
                        if (contextNode instanceof MinetraDocumentIf) {
                            return new DOMSource(contextNode, systemId);
                        }
                        if (contextNode instanceof MinetraBlobNodeIf) {
                            return new StreamSource(((MinetraBlobNodeIf) contextNode).getContents(), systemId);
                        }
                        throw new TransformerException("MinetraXalanTransformer: " + href + " is not a document");
                    }

                    // Found an MineTra location and a query
                    return resolveQuery(contextNode, query, href, systemId);
                }               

                // We found an MineTra name but nothing could be resolved
                throw new TransformerException("MinetraXalanTransformer: Could not resolve " + href);
            }

            // Not an minetra: URI, let the processor use its default resolution
            return null;
        }

        private Source resolveQuery(MinetraLibraryChildIf contextNode, String query, String href, String systemId)
        throws TransformerException {
            // Truncate the xpointer() function if necessary
            if (query.startsWith("xpointer(") && query.endsWith(")")) {
                // Removes only the outer wrapper, e.g. "xpointer(//a)" becomes "//a".
                query = query.substring("xpointer(".length(), query.length() - 1);
            }

            // Execute the query to get an iterator over its results.
            Iterator<? extends MinetraXQueryValueIf> queryResult;
            try {
                queryResult = contextNode.executeXQuery(query);
            } catch (MinetraException e) {
                throw new TransformerException("MinetraXalanTransformer: Problem with query " + href + ": "
                        + e.getMessage(), e);
            }
            // Only the first result is used; any further values are ignored.
            if (queryResult.hasNext()) {
                // Return the first value from the result.
                MinetraXQueryValueIf queryValue = queryResult.next();
                try {
                    return new DOMSource(queryValue.asNode(), systemId);
                } catch (MinetraException e) {
                    // Values that cannot be turned into a node are passed on as their string form.
                    return new StreamSource(new StringReader(queryValue.asString()), systemId);
                }
            }

            // The query resulted in an empty list
            throw new TransformerException("MinetraXalanTransformer: Query " + href + ": " + " has no results");
        }
    }

    /**
     * Custom error listener that throws errors instead of reporting them;
     * warnings are ignored.
     */
    public static class ThrowingErrorListener implements ErrorListener {
        
        /**
         * Warnings are dropped. error and fatalError rethrow, so the transformation stops at the
         * first error.
         */
        @Override
        public void warning(TransformerException exception) throws TransformerException {
        }

        @Override
        public void error(TransformerException exception) throws TransformerException {
            throw exception;
        }

        @Override
        public void fatalError(TransformerException exception) throws TransformerException {
            throw exception;

        }

    }
}
