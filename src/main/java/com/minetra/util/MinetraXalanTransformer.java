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
 * This transformer can be used to perform XSL transformations for a session.
 * When the source node belongs to a session, URIs with the <em>minetra:</em> prefix
 * (for instance in document() functions) are resolved against that session's database.
 */
public class MinetraXalanTransformer implements MinetraTransformerIf {
    /**
     * Transform to org.w3c.dom.Document created by the given DOMImplementation.
     */
    @Override
    public Document transformToDocument(DOMImplementation docCreator, Node xmlSource, Document xslSource) {
        // createDocument needs a root element name, so a placeholder "Result" element is created
        // here and removed below. DOMResult can only attach the transformation output to a
        // document that has no document element yet.
        Document result = docCreator.createDocument("", "Result", null);
        Node rootElem = result.getDocumentElement();
        result.removeChild(rootElem); // the transformation output supplies the document element
        transform(xmlSource, xslSource, new DOMResult(result));
        return result;
    }
    
    /**
     * Transform to a Writer.
     */
    @Override
    public void transformToStream(Node xmlSource, Document xslSource, Writer writer) {
        transform(xmlSource, xslSource, new StreamResult(writer));
    }
    
    /**
     * Transform to a java.lang.String.
     */
    @Override
    public String transformToString(Node xmlSource, Document xslSource) {
        StringWriter result = new StringWriter();
        transformToStream(xmlSource, xslSource, result);
        return result.toString();
    }
    
    /**
     * Transform to javax.xml.transform.Result.
     */
    static void transform(Node xmlSource, Document xslSource, Result result) {
        try {
            URIResolver myResolver = null;
            try {
                // Only DomNode sources get the minetra: resolver. Any other node, or a failure in
                // getSession, leaves the resolver null, and URIs then resolve the processor's
                // default way.
                if (xmlSource instanceof DomNode) {
                    Session session = ((DomNode) xmlSource).getSession();
                    myResolver = new MinetraURIResolver(session);
                }
            } catch (Exception e) {
                // this is no minetra node
            }

            TransformerFactory tFactory = TransformerFactory.newInstance();
            // The factory's resolver is used while the stylesheet is compiled (xsl:include and
            // xsl:import). The transformer's resolver below is used at run time, for instance by
            // document(), so both have to be set.
            if (myResolver != null) {
                tFactory.setURIResolver(myResolver);
            }
            Transformer transformer;
            if (xslSource == null) {
                // Use the identity transformation
                transformer = tFactory.newTransformer();
            } else {
                transformer = tFactory.newTransformer(new DOMSource(xslSource));
            }
            if (myResolver != null) {
                transformer.setURIResolver(myResolver);
            }
            // Warnings are dropped. Errors and fatal errors abort the transformation and are
            // wrapped in the MinetraException below.
            transformer.setErrorListener(new SilentErrorListener());
            transformer.transform(new DOMSource(xmlSource), result);
        } catch (Exception e) {
            // Every failure, including a checked TransformerException, reaches callers as an
            // unchecked MinetraException with code 2100.
            throw new MinetraException(MinetraException.TRANSFORM_EXCEPTION, e);
        }
    }

    private static class MinetraURIResolver implements URIResolver {
        private static final String MINETRA_PREFIX = "minetra:";

        private static final String SEPARATOR = "#";

        private final MinetraSessionIf session;

        public MinetraURIResolver(MinetraSessionIf session) {
            this.session = session;
        }

        @Override
        public Source resolve(String href, String base) throws javax.xml.transform.TransformerException {
            // An href counts as a database URI when it carries the prefix itself, or when it is
            // relative to an minetra: base. For example, base "minetra:/lib/" with href "doc.xml"
            // gives "minetra:/lib/doc.xml".
            if ((base != null && base.startsWith(MINETRA_PREFIX)) || href.startsWith(MINETRA_PREFIX)) {
                String absolute = (href.startsWith(MINETRA_PREFIX) ? href
                        : base.substring(0, Math.max(base.lastIndexOf('/') + 1, MINETRA_PREFIX.length())) + href);
                String suffix = absolute.substring(MINETRA_PREFIX.length());
                // The leading slash is added so the path is looked up from the database root. For
                // example, "minetra:lib/d.xml#//t" gives path "/lib/d.xml" and query "//t". Only the
                // first '#' splits; any later '#' stays in the query.
                String pathQuery = (suffix.startsWith("/") ? suffix : "/" + suffix);
                String path;
                String query;
                if (pathQuery.indexOf(SEPARATOR) != -1) {
                    path = pathQuery.substring(0, pathQuery.indexOf(SEPARATOR));
                    query = pathQuery.substring(pathQuery.indexOf(SEPARATOR) + 1);
                } else {
                    path = pathQuery;
                    query = null;
                }
                MinetraLibraryChildIf contextNode = session.getDatabase().getRoot().getByPath(path);
                if (contextNode == null) {
                    throw new TransformerException("MinetraXalanTransformer: Could not resolve " + href);
                }
                // The system id leaves out the query, so relative URIs inside the returned source
                // resolve against the document's own path.
                String systemId = MINETRA_PREFIX + path;
                if (query == null) {
                    if (contextNode instanceof MinetraDocumentIf) {
                        return new DOMSource(contextNode, systemId);
                    } else if (contextNode instanceof MinetraBlobNodeIf) {
                        return new StreamSource(((MinetraBlobNodeIf) contextNode).getContents(), systemId);
                    } else {
                        throw new TransformerException("MinetraXalanTransformer: " + href + " is not a document");
                    }
                } else {
                    return getExecuteQuerySource(contextNode, query, href, systemId);
                }
            }
            // Returning null hands non-minetra URIs back to the processor's default resolution.
            return null;
        }

        private Source getExecuteQuerySource(MinetraLibraryChildIf contextNode, String query, String href, String systemId)
                throws TransformerException {
            // An xpointer(...) wrapper is stripped and its content is run as an XQuery. For
            // example, "xpointer(//a)" runs "//a".
            if (query.startsWith("xpointer(") && query.endsWith(")")) {
                query = query.substring("xpointer(".length(), query.length() - 1);
            }
            Iterator<? extends MinetraXQueryValueIf> queryResult = null;
            try {
                queryResult = contextNode.executeXQuery(query);
            } catch (MinetraException e) {
                throw new TransformerException("MinetraXalanTransformer: Problem with query " + href + ": " + e.getMessage(), e);
            }
            // Only the first query result is used and any further results are ignored. An empty
            // result is an error.
            if (queryResult.hasNext()) {
                MinetraXQueryValueIf queryValue = queryResult.next();
                try {
                    return new DOMSource(queryValue.asNode(), systemId);
                } catch (MinetraException e) {
                    // When the value cannot be returned as a node, its string value is offered as
                    // a stream instead.
                    return new StreamSource(new StringReader(queryValue.asString()), systemId);
                }
            } else {
                throw new TransformerException("MinetraXalanTransformer: Query " + href + ": " + " has no results");
            }
        }

    }

    /**
     * Ignores warnings; errors and fatal errors are rethrown.
     */
    public static class SilentErrorListener implements ErrorListener {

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
