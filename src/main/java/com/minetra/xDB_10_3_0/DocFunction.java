package com.minetra.xDB_10_3_0;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomImplementationImpl;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.XQueryContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/**
 * This class lets you access an external (XML) document
 */
public class DocFunction extends BaseFunction {
	
	private final boolean document;
	
	public DocFunction(boolean isDoc) {
		document = isDoc;
	}

	/**
	 * Resolve a path in an XML database
	 * @param path the path of the node; absolute paths start with "/", other paths
	 * 		are resolved from the library of the user context
	 * @param context the MinetraQueryContext
	 * @param info the XQuery stackframe
	 * @return the resolved node
	 * @throws com.minetra.error.xquery.MinetraXQueryErrorException if no node is found
	 * @throws com.minetra.error.xquery.MinetraXQuerySecurityException if the user may not read the node
	 */
	public static DomBasicLibraryChild resolvePath(String path, XQueryContext context, XQueryStackTraceElement info) {
		DomBasicLibraryChild top;
		// Relative paths start from the user context; absolute paths start from the database root.
		if (!path.startsWith("/")) {
			top = context.getUserContext(true);
			if (top != null) {
				short type = top.getNodeType();
				// Steps are only taken from a library, so a document or a type 203 context is
				// replaced by its owner library.
				if (type == Node.DOCUMENT_NODE || type == 203) {
					// no documents here, so assume we need to start at the
					// top-level library.
					top = top.getOwnerLibrary();
				}
			}
			if (top == null)
				throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
		} else {
			top = context.getSession().getDatabase().getRoot();
		}

		// StringTokenizer drops empty tokens, so repeated or trailing slashes are ignored and "/"
		// alone returns the root.
		StringTokenizer tokenizer = new StringTokenizer(path, "/");
		String name = "/";
		while (tokenizer.hasMoreTokens()) {
			// Every step must start from a library, so only the last segment may name a document.
			if (top.getNodeType() != 201)
				throw new MinetraXQueryErrorException(info, "FODC0002", name + " in doc(\""
						+ path + "\") is not a library");
			DomLibrary library = (DomLibrary) top;
			name = tokenizer.nextToken();
			// The unsplit token, including any version suffix, is kept for error messages.
			String outputName = name;
			// "." leaves the node unchanged. ".." moves to the owner library and fails above the
			// top library.
			if (name.equals(".")) {
				continue;
			} else if (name.equals("..")) {
				top = library.getOwnerLibrary();
				if (top == null)
					throw new MinetraXQueryErrorException(info, "FODC0002", outputName
							+ " in doc(\"" + path + "\") does not exist");	
				if (!top.getAuthority().isReadable())
					throw new MinetraXQuerySecurityException(info, "FODC0002", outputName
							+ " in doc(\"" + path + "\") may not be read");	
				continue;
			}

			String versionId = null;
			// A "##" suffix selects a version: "a.xml##1.2" looks up "a.xml", then resolves
			// version "1.2".
			int versionIdPos = name.indexOf("##");
			if (versionIdPos != -1) {
				versionId = name.substring(versionIdPos + "##".length(), name.length());
				name = name.substring(0, versionIdPos);
			}
			// "id:42" looks the child up by the numeric id 42; a non-numeric id fails with
			// FODC0002.
			if (name.startsWith("id:")) {
				// resolve id of node
				long id;
				try { 
					id = Long.parseLong(name.substring(3));
				} catch (NumberFormatException e) {
					throw new MinetraXQueryErrorException(info, "FODC0002", outputName
							+ " in doc(\"" + path + "\") is not well-formatted");	
				}
				top = library.get(id);
			} else {
				// get node
				top = library.get(name);
			}
			
			if (versionId != null && top != null) {
				try {
					top = LibraryPaths.resolveVersion(top, versionId);
				} catch(MinetraException e) {
					// Only error code 1015 becomes an XQuery error; any other failure propagates
					// unchanged.
					if (e.getErrorCode() == 1015)
						throw new MinetraXQueryErrorException(info, "FODC0002", "Version " + versionId
								+ " in doc(\"" + path + "\") could not be resolved");
					else {
						throw e;
					}
				}
			}
 
			// check existence and security
			if (top == null)
				throw new MinetraXQueryErrorException(info, "FODC0002", outputName
						+ " in doc(\"" + path + "\") does not exist");	
			// Read access is checked at every step, not only for the final node.
			if (!top.getAuthority().isReadable())
				throw new MinetraXQuerySecurityException(info, "FODC0002", outputName
						+ " in doc(\"" + path + "\") may not be read");	
		}
		return top;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.nodeType((short) 9, (short) 1);
	}

	@Override
	public ResultSequence evaluate(ExprInfo info, XQueryContext context, boolean ordered, XQueryExpr[] args) {
		Item path = null;
		// If the argument sequence is empty, path stays null.
		if (args.length == 1) {
			ResultSequence res = args[0].evaluate(context, ordered).atomize();
			res = res.checkType(info,
					"Illegal type in parameter {0} to {1}",
					new Object[] {Integer.valueOf(1), info.getFunctionQName()},
					SequenceType.atomicType((short) 318, (short) 3), true);
			path = res.nextItem();
		}
		
		XQueryResolverIf resolver = context.getStaticContext().getResolver();
		// A resolver, if set, is tried first. A null iterator falls through to database
		// resolution, and an empty iterator yields the empty sequence.
		if (resolver != null) {
			// try to use resolver to resolve the document
			Iterator<? extends Source> documents = resolver.resolveDocuments(info, context.getContextNode(),
					path != null ? path.asString() : null);
			if (documents != null) {
				if (!documents.hasNext()) {
					return new com.minetra.xquery.EmptySequenceExpr2(info, context);
				} else {
					// The sources are copied to a list, but Lists.transform returns a lazy view,
					// so resolveSource runs each time an element is read, not here.
					final ArrayList<Source> docList = Lists.newArrayList(documents);
					return new com.minetra.xquery.NodeSequence(info, context, ordered,
							Lists.transform(docList, new Function<Source, DomBasicLibraryChild>() {
						@Override
						public DomBasicLibraryChild apply(Source from) { 
							return resolveSource(from, context, info, document);
						}
					}));
				}
			}
		}
		
		if (path != null) {
			DomBasicLibraryChild root = resolveUri(path.asString(), context, info, document);
			return new com.minetra.xquery.NodeSequence(info, context, ordered, root);
		}
		
		// Without a path, the document variant yields the empty sequence; the other variant
		// resolves the static base URI.
		if (document) {
			return new com.minetra.xquery.EmptySequenceExpr2(info, context);
		} else {
			// without an argument, resolve the static base URI
			DomBasicLibraryChild root = resolveRelative("", context, info);
			return new com.minetra.xquery.NodeSequence(info, context, ordered, root);
		}
	}

	@Override
	public boolean acceptsArity(int argc) {
		return argc == 1 || (!document && argc == 0);
	}
	
	/**
	 * @param path
	 * @param info 
	 * @param context 
	 * @param isDoc <code>true</code> if the function was called as fn:doc();
	 * 		selects the error code reported for a malformed URL
	 * @return A document node
	 */
	public static DomBasicLibraryChild resolveUri(final String path, final XQueryContext context,
			final XQueryStackTraceElement info, final boolean isDoc) {
		if (path.startsWith("/")) {
			return DocFunction.resolvePath(path, context, info);
		} else {
			int colon = path.indexOf(':');
			if (colon != -1 && path.lastIndexOf('/', colon) < 0) {
				// Stripping "minetra:" leaves a database path, which resolveRelative treats as
				// absolute if it starts with "/".
				if (path.startsWith("minetra:")) {
					//is minetra scheme
					return DocFunction.resolveRelative(path.substring("minetra:".length()), context, info);
				} else {
					//is URL
					return DocFunction.resolveUrl(path, context, info, isDoc);
				}
			} else {
				return DocFunction.resolveRelative(path, context, info);				
			}
		}
	}

	/**
	 * @param source 
	 * @param context
	 * @param info 
	 * @param isDoc 
	 * @return the {@link DomBasicLibraryChild} that the source resolved to
	 */
	static DomBasicLibraryChild resolveSource(final Source source, final XQueryContext context,
			final XQueryStackTraceElement info, final boolean isDoc) {
		final String systemId = source.getSystemId();
		// resolve source within the minetra dom implementation
		if (source instanceof DOMSource) {
			Node node = ((DOMSource) source).getNode();
			if (node instanceof DomBasicLibraryChild) {
				// return the node
				return (DomBasicLibraryChild) node;
			} else {
				// we have a dom node from a different vendor (eg from xerces),
				// import the node
				try {
					// A foreign node is imported once per system id; later calls with that id get
					// the same document from the URL map.
					final Map<URI, DomDocument> urlMap = context.getURLMap();
					if (systemId != null) {
						URI uri = new URI(systemId);
						DomDocument doc = urlMap.get(uri);
						if (doc != null) {
							return doc;
						}
					}
					
					// import the node into a new, empty document
					final DomImplementationImpl temporaryDOMImplementation = context.getSession().getTemporaryDOMImplementation();
					final DomDocument doc = temporaryDOMImplementation.createEmptyDocument();
					// DOM importNode does not accept a document node, so its children are imported
					// one by one.
					if (node.getNodeType() == Node.DOCUMENT_NODE) {
						// import the children of the document
						NodeList children = node.getChildNodes();
						for (int i = 0; i < children.getLength(); i++) {
							doc.appendChild(doc.importNode(children.item(i), true));
						}
					} else {
						// import the node itself
						doc.appendChild(doc.importNode(node, true));
					}
					// Without a system id the import is not cached and is repeated on every call.
					if (systemId != null) {
						doc.setDocumentURI(systemId);
						urlMap.put(new URI(systemId), doc);
					}
					return doc;				
				} catch (URISyntaxException e) {
					throw new MinetraXQueryErrorException(info, isDoc ? "FODC0005"
							: "FODC0004", e, "The URL in doc(\"" + e.getInput()
							+ "\") is malformed: " + e.getMessage());
				}
			}
			
		} else if (source instanceof StreamSource) {
			return resolveStream((StreamSource) source, context, info, isDoc);
		} else {
			// source is not a DOMSource nor a StreamSource
			throw new MinetraXQueryErrorException(info, "FODC0002", "Error retrieving doc(\""
					+ systemId + "\"), resolved to unsupported source type: "
					+ source.getClass().getName());
		}
	}

	/**
	 * @param source 
	 * @param context
	 * @param info 
	 * @param isDoc 
	 * @return the {@link DomBasicLibraryChild} that the source resolved to
	 */
	static DomBasicLibraryChild resolveStream(final StreamSource source, final XQueryContext context,
			final XQueryStackTraceElement info, final boolean isDoc) {
		final Session session = context.getSession();
		final DomImplementationImpl impl = session.getTemporaryDOMImplementation();
		LSInput lsinput = impl.createLSInput ();
		// All four StreamSource fields are copied so the parser can read from whichever one is
		// set.
		lsinput.setSystemId(source.getSystemId());
		lsinput.setCharacterStream(source.getReader());
		lsinput.setByteStream(source.getInputStream());
		lsinput.setPublicId(source.getPublicId());
		return parseInput(lsinput, impl, context, info, isDoc);
	}

	/**
	 * @param url
	 * @param isDoc
	 * @return A {@link DomBasicLibraryChild} that the url resolved to
	 */
	static DomBasicLibraryChild resolveUrl(String url, XQueryContext context, XQueryStackTraceElement info, boolean isDoc) {
		// parse external document
		Session session = context.getSession(); 
		DomImplementationImpl impl = session.getTemporaryDOMImplementation();
		LSInput lsinput = impl.createLSInput();
		lsinput.setSystemId(url);
		return parseInput(lsinput, impl, context, info, isDoc);
	}
		
	/**
	 * Resolve a LSInput
	 * @param lsinput 
	 * @param impl 
	 * @param context
	 * @param info 
	 * @param isDoc 
	 * @return the {@link DomBasicLibraryChild} that the input resolved to
	 */
	static DomBasicLibraryChild parseInput(final LSInput lsinput, final DomImplementationImpl impl,
			final XQueryContext context, final XQueryStackTraceElement info, final boolean isDoc) {
		String urlString = lsinput.getSystemId();
		// The policy is checked before the cache lookup, so a cached document is still refused
		// when this query may not parse the URL.
		if (!context.getSecurityPolicy().allowUrlParse(urlString)) {
			// don't allow parsing of external urls
			throw new MinetraXQuerySecurityException(info, "Query not allowed to parse " + urlString);
		}
		try {
			Map<URI, DomDocument> urlmap = context.getURLMap();
			// A null system id skips caching, and the input is parsed on every call.
			if (urlString != null) {
				URI url = new URI(urlString);
				DomDocument value = urlmap.get(url);
				// check if the URL has been resolved before
				if (value != null) {
					return value;
				}
			}
			final CheckpointData parser = impl.createLSParser((short)DOMImplementationLS.MODE_SYNCHRONOUS, null);				
			DomDocument document = parser.parse(lsinput);
			if (urlString != null) {
				// add URL to map, to prevent duplicate parsing
				urlmap.put(new URI(urlString), document);
			}
			return document;
		} catch (final LSException exc) {
			throw new MinetraXQueryErrorException(info, "FODC0002", exc, "doc(\""
					+ urlString + "\") could not loaded: "
					+ exc.getMessage());				
		} catch (URISyntaxException e) {
			throw new MinetraXQueryErrorException(info, isDoc ? "FODC0005"
					: "FODC0004", e, "The URL in doc(\"" + urlString
					+ "\") is malformed: " + e.getMessage());
		} catch (NullPointerException e) {
			throw new MinetraXQueryErrorException(info, "FODC0005", "doc(\""
					+ urlString + "\") is not a valid URL");
		} catch (IllegalArgumentException e) { 
			throw new MinetraXQueryErrorException(info, "FODC0005", "doc(\""
					+ urlString + "\") is not a valid URL");
		} catch (Exception e) {
			throw new MinetraXQueryErrorException(info, "FODC0002", e,
					"Error retrieving doc(\"" + urlString + "\"): " + e.getMessage());
		}
	}

	/**
	 * Resolve a path relative to the static base URI
	 * @param path
	 * @param info 
	 * @param context 
	 * @return A {@link DomBasicLibraryChild}
	 */
	private static DomBasicLibraryChild resolveRelative(String path, XQueryContext context, XQueryStackTraceElement info) {
		// a relative path is resolved against the static base URI, if there is one
		if (!path.startsWith("/")) {
			String baseUri = context.getStaticContext().getBaseURI();
			if (baseUri != null){
				// prepend what is presumably an absolute database path
				if (!baseUri.endsWith("/")) {
					// Example: base "/lib" and path "a.xml" give "/lib/a.xml", and an empty path
					// gives "/lib/". Without a base URI the path stays relative to the user
					// context.
					baseUri += "/";
				}
				path = baseUri + path;
			}
		}
		return resolvePath(path, context, info);
	}

	@Override
	public boolean isUpdating() {
		return false;
	}
	
}
