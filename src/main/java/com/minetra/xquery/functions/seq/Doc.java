package com.minetra.xquery.functions.seq;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.dom.DomDocument;
import com.minetra.dom.MinetraDomImplementation;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.query.MinetraFullPathXPointerQuery;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.EmptyResult;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.VersionedRootsIterator;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.LazyArgsFunction;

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
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;

/**
 * Builtin XQuery function for retrieving a document or node.
 */
public class Doc extends LazyArgsFunction {
	/** Which function should this doc-like function mimic? **/
	public enum FunctionType {
		/** The doc() function. */
		DOC,
		/** The collection() function. */
		COLLECTION,
		/** The unparsed-text() function */
		UNPARSED_TEXT
	}

	/**
	 * Passed on to every VersionedRootsIterator this function creates.
	 */
	private final boolean returnBlobs;

	/**
	 * Chooses the error codes. It also decides whether an empty resolver result is an error and
	 * whether a call without arguments is accepted.
	 */
	private final FunctionType functionType;

	/**
	 * Create a Doc function.
	 * 
	 * @param type
	 *            The kind of function to mimic.
	 * @param returnBlob
	 *            Whether blobs should be returned.
	 */
	public Doc(FunctionType type, boolean returnBlob) {
		functionType = type;
		returnBlobs = returnBlob;
	}

	/**
	 * Create a Doc function that does not return blobs.
	 * 
	 * @param type
	 *            The kind of function to mimic.
	 */
	public Doc(FunctionType type) {
		this(type, false);
	}

	public static final String PATH_SEPARATOR = "/";

	/**
	 * Resolve an minetra document path, returning the document node.
	 * 
	 * @param path
	 *            Path of a document stored in an minetra database, possibly of an
	 *            older version
	 * @param context
	 *            Context in which to evaluate the document path.
	 * @param info
	 *            File and line-number information.
	 * @return The document node indicated by the path.
	 * @throws MinetraXQueryErrorException
	 *             if a part of the path does not exist or is not a library
	 */
	public static DomBasicLibraryChild resolvePath(String path, QueryContext2 context, XQueryStackTraceElement info) {
		// Relative paths start at the library of the user context, absolute
		// paths at the root library of the database.

		DomBasicLibraryChild node;
		// A path without a leading "/" starts at the user context, which must exist. An absolute
		// path starts at the root library.
		if (!path.startsWith(PATH_SEPARATOR)) {
			node = context.getUserContext(true);
			if (node != null) {
				// A user context of node type 9 or 203 is not searched itself; the walk starts
				// from its parent library.
				short nodeType = node.getNodeType();
				if (nodeType == Node.DOCUMENT_NODE || nodeType == MinetraNodeIf.BLOB_NODE)
					node = node.getOwnerLibrary();
			}

			if (node == null) {
				throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
			}
		} else
			node = context.getSession().getDatabase().getRootLibrary();

		// StringTokenizer drops empty tokens. This makes "//" and a trailing "/" harmless, and "/"
		// alone resolves to the root library.
		StringTokenizer st = new StringTokenizer(path, PATH_SEPARATOR);
		// part names the previous segment in the "is not a library" message. Before the first
		// segment it is "/".
		String part = PATH_SEPARATOR, prevPart;
		while (st.hasMoreTokens()) {
			// Every segment except the last must land on a node of type 201. Only the final
			// segment may name something else.
			if (node.getNodeType() != MinetraNodeIf.LIBRARY_NODE) {
				throw new MinetraXQueryErrorException(info, "FODC0002", part + " in doc(\"" + path + "\") is not a library");
			}

			DomLibrary prevDirectory = (DomLibrary) node;
			// prevPart keeps the raw segment, including any "##" suffix, for error messages.
			prevPart = part = st.nextToken();

			// Skip ".", to allow for ./a/b or a/./b
			if (".".equals(part))
				continue;

			// ".." moves to the parent library and fails when there is none.
			if ("..".equals(part)) {
				node = prevDirectory.getOwnerLibrary();
				if (node == null)
					throw new MinetraXQueryErrorException(info, "FODC0002", part + " in doc(\"" + path + "\") does not exist");
				else if (!node.getAuthority().isReadable())
					throw new MinetraXQuerySecurityException(info, "FODC0002", part + " in doc(\"" + path + "\") may not be read");

				continue;
			}

			// Split off a version identifier following "##"
			String versionId = null;
			// "a##3" looks up child "a" with version id "3". "a##" gives an empty version id.
			int versionIdPos = part.indexOf("##");
			if (versionIdPos != -1) {
				versionId = part.substring(versionIdPos + "##".length(), part.length());
				part = part.substring(0, versionIdPos);
			}

			// Lookup the document/directory inside the parent dir
			if (part.startsWith("id:")) {
				// A segment "id:" followed by a decimal long, such as "id:42", selects the child
				// by id instead of by name. Non-numeric text fails as not well-formatted.
				long id;
				try {
					id = Long.parseLong(part.substring(3));
				} catch (NumberFormatException e) {
					throw new MinetraXQueryErrorException(info, "FODC0002", prevPart + " in doc(\"" + path + "\") is not well-formatted");
				}
				node = prevDirectory.get(id);
			} else {
				node = prevDirectory.get(part);
			}

			// First check versioning because this may result in another
			// node than specified in the path
			if (versionId != null && node != null) {
				// Error code 1015 from version resolution becomes FODC0002. Any other
				// MinetraException propagates unchanged.
				try {
					node = MinetraFullPathXPointerQuery.resolveVersionStep(node, versionId);
				} catch (MinetraException e) {
					if (e.getErrorCode() == MinetraException.INVALID_PATH)
						throw new MinetraXQueryErrorException(info, "FODC0002", "Version " + versionId + " in doc(\"" + path + "\") could not be resolved");
					else
						throw e;
				}
			}

			// Then check if the node is available
			if (node == null)
				throw new MinetraXQueryErrorException(info, "FODC0002", prevPart + " in doc(\"" + path + "\") does not exist");
			else if (!node.getAuthority().isReadable())
				throw new MinetraXQuerySecurityException(info, "FODC0002", prevPart + " in doc(\"" + path + "\") may not be read");
		}
		// The result is the node named by the last segment. A path with no segments returns the
		// starting library.
		return node;
	}

	@Override
	public SequenceType getResultType() {
		return SequenceType.nodeType((short) 9, (short) 1);
	}

	@Override
	public SequenceType[] getSignatures(int n) {
		return new SequenceType[] { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3) };
	}

	@Override
	public ResultSequence evaluate(final ExprInfo info, final QueryContext2 context, final boolean mayReorder, XQueryExpr[] params) {
		final XQueryValue path;
		// params is empty only for collection(), the one type that accepts zero arguments.
		if (params.length == 1) {
			// Arguments arrive unevaluated here, so the path is atomized and type-checked by hand.
			ResultSequence resultSequence = params[0].evaluate(context, mayReorder).atomize();
			resultSequence = resultSequence.checkTypeWithArgs(info, "Illegal type in parameter {0} to {1}",
					new Object[] { Integer.valueOf(1), info.getFunctionQName() }, SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), true);
			// Only the first item is read. An empty argument gives a null path and is handled like
			// a call without arguments.
			path = resultSequence.nextItem();
		} else
			path = null;

		if (path != null) {
			final String pathStr = path.asString();

			// The error code depends on the function type.
			if (hasInvalidUriChars(pathStr)) {
				if (functionType == FunctionType.COLLECTION)
					throw new MinetraXQueryErrorException(info, "FODC0004", "collection uri \"" + pathStr + "\" is not a valid uri");
				else if (functionType == FunctionType.DOC)
					throw new MinetraXQueryErrorException(info, "FODC0005", "doc uri \"" + pathStr + "\" is not a valid uri");
				else if (functionType == FunctionType.UNPARSED_TEXT)
					throw new MinetraXQueryErrorException(info, "FOUT1170", "unparsed text uri \"" + pathStr + "\" is not a valid uri");
			}
		}

		// A configured resolver gets the first chance. A null iterator from it falls through to
		// the built-in resolution below.
		final XQueryResolverIf xQueryResolverIf = context.getStaticContext().getResolver();
		if (xQueryResolverIf != null) {
			Iterator<? extends Source> documents = xQueryResolverIf.resolveDocuments(info, context.getContextNode(), path == null ? null : path.asString());
			if (documents != null) {
				// An empty resolver result is an error only for doc(). collection() and
				// unparsed-text() return an empty sequence.
				if (!documents.hasNext()) {
					if (functionType == FunctionType.DOC)
						throw new MinetraXQueryErrorException(info, "FODC0002", "doc(\"" + path + "\") does not exist");
					else
						return new EmptyResult(info, context);
				}

				// Lists.transform gives a lazy view over the copied list. Each Source is resolved
				// when the view is read, and again on every further read.
				ArrayList<Source> docList = Lists.newArrayList(documents);
				return new VersionedRootsIterator(info, context, mayReorder, returnBlobs, Lists.transform(docList, new Function<Source, DomBasicLibraryChild>() {

					public DomBasicLibraryChild toDocument(Source from) {
						return resolveSource(from, context, info, functionType);
					}

					@Override
					public DomBasicLibraryChild apply(Source from) {
						return toDocument(from);
					}
				}));
			}
		}

		// Without a path, doc() gives the empty sequence and the other types resolve the static
		// base URI itself.
		if (path != null) {
			DomBasicLibraryChild root = resolveUri(path.asString(), context, info, functionType);
			return new VersionedRootsIterator(info, context, mayReorder, returnBlobs, root);
		} else
			if (functionType == FunctionType.DOC) {
				return new EmptyResult(info, context);
			} else {
				// An empty relative path makes resolveBaseUri use the base URI alone.
				DomBasicLibraryChild root = resolveBaseUri("", context, info);
				return new VersionedRootsIterator(info, context, mayReorder, returnBlobs, root);
			}
	}

	/**
	 * Any '#' counts as invalid except the first "##" pair when it is not at position 0; any '<'
	 * or '%' is also invalid. So "a##2" passes, while "##2", "a#b", "a##2##3" and "a%20b" fail.
	 */
	private boolean hasInvalidUriChars(String uri) {
		int index = uri.indexOf('#');
		while (index != -1) {
			if (index == uri.indexOf("##") && index != 0) {
				// skip '#'s that indexOf produces for locating a version
				// identification string, but accept them only if they are not
				// the first characters in the string
			} else {
				return true;
			}
			// Jumps past both characters of the accepted "##" pair.
			index = (index + 2) < uri.length() ? uri.indexOf('#', index + 2) : -1;
		}
		if (uri.indexOf('<') != -1 || uri.indexOf('<') != -1 || uri.indexOf('%') != -1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean acceptsArgCount(int nargs) {
		// Only collection() may be called without arguments.
		return nargs == 1 || (functionType == FunctionType.COLLECTION && nargs == 0);
	}

	/**
	 * Resolve an uri, returning the document node.
	 * 
	 * @param fileName
	 *            Path, filesystem, or url of the document.
	 * @param context
	 *            Context within which the document is resolved.
	 * @param info
	 *            File and line-number information.
	 * @param functionType
	 *            The kind of function being mimicked, used to choose error codes.
	 * @return The document node indicated by the path, file or url.
	 * @throws MinetraXQueryErrorException
	 *             if the document cannot be resolved
	 */
	static public DomBasicLibraryChild resolveUri(String fileName, QueryContext2 context, XQueryStackTraceElement info, FunctionType functionType) {
		// Absolute database paths skip scheme detection.
		if (fileName.startsWith(PATH_SEPARATOR))
			return resolvePath(fileName, context, info);

		int colon = fileName.indexOf(':');
		if (colon != -1 && fileName.lastIndexOf(PATH_SEPARATOR.charAt(0), colon) < 0) {
			// The "minetra:" prefix is stripped and the rest is resolved against the base URI, so
			// "minetra:/lib/doc" becomes "/lib/doc".
			if (fileName.startsWith("minetra:"))
				return resolveBaseUri(fileName.substring("minetra:".length()), context, info);
			else
				return resolveUrl(fileName, context, info, functionType);
		}

		return resolveBaseUri(fileName, context, info);
	}

	/* (non-Javadoc)
	 * Resolve a source, returning the document node.
	 * 
	 * @param source
	 *            Parse source that contains and identifies a xml document.
	 * @param context
	 *            Context within which the document is resolved.
	 * @param info
	 *            File and line-number information.
	 * @param functionType
	 *            The kind of function being mimicked, used to choose error codes.
	 * @return The document node indicated by the source.
	 * @throws MinetraXQueryErrorException
	 */
	static DomBasicLibraryChild resolveSource(Source source, QueryContext2 context, XQueryStackTraceElement info, FunctionType functionType) {
		// The system id keys the per-query URL map, so sources with the same id share one cached
		// document.
		String name = source.getSystemId();
		if (source instanceof DOMSource) {
			Node node = ((DOMSource) source).getNode();
			// A DomBasicLibraryChild returned from a resolver is returned directly; any
			// other node is copied into a temporary document.
			if (node instanceof DomBasicLibraryChild) {
				return (DomBasicLibraryChild) node;
			}

			try {
				// Also check the urlmap -- perhaps the node has been parsed
				// previously with the same system-id.
				Map<URI, DomDocument> urlmap = context.getURLMap();
				// A source without a system id is never cached and is copied on every call.
				if (name != null) {
					URI url = new URI(name);
					DomDocument document = urlmap.get(url);
					if (document != null)
						return document;
				}

				// Import a deep copy of the node into a new document of the
				// temporary dom implementation.
				MinetraDomImplementation tempDom = context.getSession().getTemporaryDOMImplementation();
				DomDocument doc = tempDom.createDocument();
				// For a document node only its children are imported, so one document is not
				// nested inside another.
				if (node.getNodeType() == Node.DOCUMENT_NODE) {
					NodeList nodelist = node.getChildNodes();
					for (int i = 0; i < nodelist.getLength(); i++)
						doc.appendChild(doc.importNode(nodelist.item(i), true));
				} else
					doc.appendChild(doc.importNode(node, true));
				if (name != null) {
					doc.setDocumentURI(name);
					// Later sources and URLs with the same system id reuse this copy.
					urlmap.put(new URI(name), doc);
				}
				return doc;
			} catch (URISyntaxException e) {
				throw new MinetraXQueryErrorException(info, functionType == FunctionType.DOC ? "FODC0005" : "FODC0004", e, "The URL in doc(\""
						+ e.getInput() + "\") is malformed: " + e.getMessage());
			}
		} else if (source instanceof StreamSource) {
			return resolveStream((StreamSource) source, context, info, functionType);
		} else
			throw new MinetraXQueryErrorException(info, "FODC0002", "Error retrieving doc(\"" + name + "\")"
					+ ", resolved to unsupported source type: " + source.getClass().getName());
	}

	static DomBasicLibraryChild resolveStream(StreamSource source, QueryContext2 context, XQueryStackTraceElement info, FunctionType functionType) {
		Session session = context.getSession();
		MinetraDomImplementation impl = session.getTemporaryDOMImplementation();
		// All four source properties are copied. Per DOM LS, a character stream takes priority
		// over the byte stream.
		final LSInput lsinput = impl.createLSInput();
		lsinput.setSystemId(source.getSystemId());
		lsinput.setCharacterStream(source.getReader());
		lsinput.setByteStream(source.getInputStream());
		lsinput.setPublicId(source.getPublicId());
		return parseInput(lsinput, impl, context, info, functionType);
	}

	static DomBasicLibraryChild resolveUrl(String url, QueryContext2 context, XQueryStackTraceElement info, FunctionType functionType) {
		Session session = context.getSession();
		MinetraDomImplementation impl = session.getTemporaryDOMImplementation();

		LSInput lsinput = impl.createLSInput();
		lsinput.setSystemId(url); // Use given URL as the base
		return parseInput(lsinput, impl, context, info, functionType);
	}

	static DomBasicLibraryChild parseInput(LSInput lsinput, MinetraDomImplementation impl, QueryContext2 context, XQueryStackTraceElement info, FunctionType functionType) {
		String url = lsinput.getSystemId();
		// The policy is checked before the cache, so a denied URL fails even if it was parsed
		// earlier.
		if (!context.getSecurityPolicy().allowUrlParse(url))
			throw new MinetraXQuerySecurityException(info, "Query not allowed to parse " + url);

		// Parse failures map to FODC0002. Malformed system ids map to FODC0005 for doc() and
		// FODC0004 otherwise.
		try {
			// Check the urlmap -- perhaps the document has been parsed
			// previously.
			Map<URI, DomDocument> urlmap = context.getURLMap();
			if (url != null) {
				URI fullurl = new URI(url);
				DomDocument doc = urlmap.get(fullurl);
				if (doc != null)
					return doc;
			}

			// Use the impl to create an LSParser to parse the input.
			MinetraLSParserIf parser = impl.createLSParser((short) 1, null);
			DomDocument doc = (DomDocument) parser.parse(lsinput);

			// Add a mapping for the URL, to avoid re-parsing
			if (url != null)
				urlmap.put(new URI(url), doc);
			return doc;
		} catch (LSException exc) {
			throw new MinetraXQueryErrorException(info, "FODC0002", exc, "doc(\"" + url + "\") could not loaded" + ": " + exc.getMessage());
		} catch (URISyntaxException e) {
			throw new MinetraXQueryErrorException(info, functionType == FunctionType.DOC ? "FODC0005" : "FODC0004", e, "The URL in doc(\"" + url
					+ "\") is malformed: " + e.getMessage());
		} catch (NullPointerException | IllegalArgumentException e) {
			// A NullPointerException or IllegalArgumentException during parsing is reported as an
			// invalid URL.
			throw new MinetraXQueryErrorException(info, "FODC0005", "doc(\"" + url + "\") is not a valid URL");
		} catch (Exception e) {
			throw new MinetraXQueryErrorException(info, "FODC0002", e, "Error retrieving doc(\"" + url + "\"): " + e.getMessage());
		}
	}

	/**
	 * Resolve a database path relative to the static base URI, or an absolute
	 * database path, returning the document node.
	 * 
	 * @param path
	 *            The path of a document stored in an minetra database relative
	 *            to the base URI.
	 * @param context
	 *            Context within which the document is resolved.
	 * @param info
	 *            File and line-number information.
	 * @return The document node indicated by the path.
	 * @throws MinetraXQueryErrorException
	 *             if the document cannot be resolved
	 */
	private static DomBasicLibraryChild resolveBaseUri(String path, QueryContext2 context, XQueryStackTraceElement info) {
		// Absolute paths ignore the base URI.
		if (!path.startsWith(PATH_SEPARATOR)) {
			String baseUri = context.getStaticContext().getBaseURI();
			// Put path relative to baseuri
			if (baseUri != null) {
				// Make sure the base URI ends in '/'
				if (!baseUri.endsWith(PATH_SEPARATOR))
					baseUri += PATH_SEPARATOR;
				// Base "/lib" and path "a.xml" give "/lib/a.xml". Without a base URI the path
				// stays relative, and resolvePath starts at the user context.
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
