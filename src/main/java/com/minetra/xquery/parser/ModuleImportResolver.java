/*
 * Finds and parses the module named by an XQuery import. importModule first asks the security
 * policy, then pushes the namespace onto a chain of ModuleScope entries, so a namespace already on
 * the chain is rejected as a cyclic or duplicate import. It then tries the configured resolver's
 * Source. Failing that, it tries each location hint, resolved against the parent location, against
 * each import location, reading either from the library tree or from a URL. The text found is
 * passed to ModuleParser.parse together with this resolver.
 */
package com.minetra.xquery.parser;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.xDB_10_3_0.JavaBridge;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.QueryCompiler.CompilerSettings;
import com.minetra.xquery.XQueryModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Looks up and parses imported XQuery modules.
 */
public class ModuleImportResolver {
	/**
	 * Head of the chain of namespaces being imported. It is null before the first import; once
	 * set, isImportAllowed reports true even when allowImports is false.
	 */
	private ModuleScope currentScope;
	/**
	 * Database node of the importing query, the base for relative library paths; when it is null,
	 * getDefaultLibrary returns null.
	 */
	private final DomNode context;
	private final boolean allowImports;
	private final CompilerSettings settings;
	
	public ModuleImportResolver(DomNode context, CompilerSettings settings, boolean allowImports) {
		this.context = context;
		this.settings = settings;
		this.allowImports = allowImports;
	}
	
	ModuleScope getCurrentScope() {
		return currentScope;
	}

	void setCurrentScope(ModuleScope scope) {
		currentScope = scope;
	}
	
	/**
	 * Returns the parsed module for namespace. It throws a security exception when the policy
	 * refuses, a parse exception for a namespace already on the import path, and XQST0059 when no
	 * strategy finds the module text.
	 */
	public XQueryModule importModule(String namespace, String parentLocation, final List<String> locations, XQueryStackTraceElement info) {
		// The policy receives a read-only view, so it cannot change the caller's location list.
		if (!settings.getSecurityPolicy().allowModuleImport(namespace, Collections.unmodifiableList(locations))) {
			throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import module " + namespace);
		}
		
		// check for and complain about cyclic imports.
		if (currentScope != null) {
			// contains walks from the current scope back to the first import, so it rejects both a
			// direct cycle (a imports b imports a) and a repeat of any namespace on the path.
			if (currentScope.contains(namespace)) {
				throw new MinetraXQueryParseException(info, "XQST0073", "duplicate and/or cyclic module import");
			}
			currentScope = currentScope.pushScope(namespace);
			
		} else {
			currentScope = new ModuleScope(namespace, null);
		}
		
		// resolve relative locations against the parent location
		Iterator<String> locIt;
		// Iterators.transform is lazy, so each hint is resolved only when the location loop asks
		// for it; for example, parent "lib/main.xq" and hint "util.xq" give "lib/util.xq".
		try {
			final URI parentURI = new URI(parentLocation);
			locIt = Iterators.transform(locations.iterator(), new Function<String,String>() {
				@Override
				public String apply(String from) {
					try {
						URI location = new URI(from);
						return parentURI.resolve(location).toString();
					} catch (URISyntaxException e) {
						// A hint that is not a valid URI is passed on unchanged.
						return from;
					}
				}
			});
		} catch (URISyntaxException ignore) {
			// If the parent location is not a valid URI, the hints are used as given.
			locIt = locations.iterator();
		}
		
		String modContent = null;
		String location = null;
		// check if the query has supplied a resolver
		XQueryResolverIf resolver = settings.getResolver();
		if (resolver != null) {
			// The resolver gets the original, unresolved hints, not the transformed ones.
			Source source = resolver.resolveModuleImport(info, context, namespace, locations);

			if (source != null) {
				location = source.getSystemId();
				if (source instanceof DOMSource) {
					modContent = readDomSource((DOMSource) source);
				} else if (source instanceof StreamSource) {
					modContent = readStreamSource(info, (StreamSource) source);
				} else {
					throw new MinetraXQueryParseException(info, "XQST0059", "XQuery resolver returned an unsupported source type: " + source.getClass().getName());
				}
				
				// A Source without a system ID still needs a location for ModuleParser, so a fixed
				// placeholder is used.
				if (location == null) {
					location = "resolved-stream";
				}
				
				return ModuleParser.parse(modContent, this, location, settings);
			}
		}
		
		// no resolver was supplied, or the resolver was unable to resolve the module, so try other resolution strategies
		
		List<URI> importLocations = settings.getImportLocations();
		// With no configured import locations, "." is the only base, so each hint resolves to
		// itself.
		if (importLocations.isEmpty()) {
			importLocations = Lists.newArrayList(new URI[] {URI.create(".")});
		}
		
		// Loop through locations
		while (locIt.hasNext() && modContent == null) {
			location = locIt.next();
			// Loop through import locations
			for (URI importLocation : importLocations) {
				try {
					URI uri = new URI(location);
					// the resolved location is either a library path (no scheme or minetra scheme) or another URI
					uri = importLocation.resolve(uri); 
					String scheme = uri.getScheme();
					String[] result;
					// No scheme, or the minetra scheme, means a path in the database library tree.
					// Any other scheme is fetched as a URL.
					if (scheme == null || "minetra".equals(scheme)) {
						result = resolveLibraryPath(uri.getSchemeSpecificPart(), info);
					} else {
						result = readUriContent(uri, info);
					}

					// Index 0 of result holds the resolved location and index 1 the module text;
					// that location replaces the hint for parsing.
					location = result[0];
					modContent = result[1];
					break;

				} catch (MinetraXQueryParseException ignored) {
					// not found here, try the next import location
				} catch (URISyntaxException e) {
					// Don't report anything since we'll continue to the next importLocation anyway.
				}
			}
		}
		
		// Reached when the resolver and every hint and import-location pair have failed, including
		// when locations is empty.
		if (modContent == null) {
			importLocations.toString();
			throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import, module namespace '" + namespace + "' at " + locations + " (import locations: " + importLocations + ") could not be found");
		}

		return ModuleParser.parse(modContent, this, location, settings);
	}

	/**
	 * Gets the module text from a StreamSource, preferring its Reader, then its InputStream
	 * decoded as UTF-8, then the stream opened from its system ID as a URL. I/O and URI errors
	 * become XQST0059 parse exceptions.
	 */
	private String readStreamSource(XQueryStackTraceElement info, StreamSource source) {
		try {
			String location = source.getSystemId();
			Reader reader = source.getReader();
			if (reader == null) {
				InputStream stream = source.getInputStream();
				if (stream != null) {
					reader = new InputStreamReader(stream, "UTF-8");
				} else {
					// Try to read the module from the system-id URL
					if (location == null) {
						throw new MinetraXQueryParseException(info, "XQST0059", "XQuery resolver returned a plain Source or a subtype not recognized by xDB, and system ID is null");
					}
					URL url = new URI(location).toURL();
					reader = new InputStreamReader(url.openStream(), "UTF-8");
				}
			}
			try { 
				StringBuilder builder = new StringBuilder();
				char[] cbuf = new char[4096];
				// Reads in chunks of 4096 chars until read returns -1; the finally block closes
				// the reader, whichever source it came from.
				for (int count; (count = reader.read(cbuf)) != -1; ) {
					builder.append(cbuf, 0, count);
				}
				return builder.toString();
			} finally { reader.close(); }
		} catch (IOException e) {
			throw new MinetraXQueryParseException(info, "XQST0059", e, "Encountered an exception while trying to retrieve a module");
		} catch (URISyntaxException e) {
			throw new MinetraXQueryParseException(info, "XQST0059", e, "XQuery resolver returned an illegal URI in a Source");
		}
	}

	/**
	 * Reads the module text from the node held by the given DOMSource.
	 */
	private String readDomSource(DOMSource source) {
		// A document yields the text of its document element, a node of type 203 is read through
		// Item.asString, and any other node gives its own text content.
		Node node = source.getNode();
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			return ((Document)node).getDocumentElement().getTextContent();
		case 203:
			return  ((Item) node).asString();
		default:
			return node.getTextContent();
		}
	}

	/**
	 * Walks a slash-separated path through the library tree and returns the found node's full path
	 * and its string content. An absolute path starts at the database root and a relative one at
	 * getDefaultLibrary(). Before each step the current node must be a readable node of type 201.
	 * "." stays put, ".." moves to the owner library, and any other token looks up a child. For
	 * "/a/b/m.xq", the root, a and b must pass that check, while m.xq itself may be of any type.
	 */
	protected String[] resolveLibraryPath(String location, XQueryStackTraceElement info) {
		DomLibrary top;
		DomBasicLibraryChild current;

		if (location.startsWith("/")) {
			current = top = context.getSession().getDatabase().getRoot();
		} else {
			current = top = getDefaultLibrary();
		}

		StringTokenizer pathTok = new StringTokenizer(location,"/");
		String currToken = null;

		// If the default library is null the loop never runs and current stays null, so the path
		// is reported as not found.
		while(pathTok.hasMoreTokens() && (top != null) && (current != null)) {
			if(!((current.getNodeType() == 201)&& (current.isReadable()))) {
				throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: " + currToken + " in path (\"" +location+"\") is not a library or not accessible");
			}
			top = (DomLibrary)current;
			currToken = pathTok.nextToken();

			if (".".equals(currToken)) {
				// stay in this library
			} else if ("..".equals(currToken)) {
				current = top.getOwnerLibrary();
			} else {    	
				current = top.get(currToken);
			}
		}

		// A missing child makes current null, which also ends the loop early.
		if(current == null) {
			throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: " + location + " could not be found");
		}

		return new String[] {current.getFullPath(), current.asString()};
	}

	/**
	 * Loads the class through the session of context when one is given, otherwise through
	 * Class.forName, and wraps it in a JavaBridge for namespace; a missing class becomes XQST0059.
	 */
	public static JavaBridge loadJavaModule(XQueryStackTraceElement info, String namespace, String className, MinetraLibraryIf context) {
		Class<?> clazz;
		try {
			if (context != null) {
				Session session = (Session) context.getSession();
				clazz = session.classForName(className);
			} else {
				clazz = Class.forName(className);
			}
		} catch (ClassNotFoundException e) {
			throw new MinetraXQueryParseException(info, "XQST0059", e, "Could not load Java module "+namespace);
		}
		return new JavaBridge(namespace, clazz);
	}

	/**
	 * Picks the library that relative paths start from: the context itself for type 201, its owner
	 * library for type 203, and otherwise the owner library of the context's document. It falls
	 * back to the database root when that is null.
	 */
	DomLibrary getDefaultLibrary() {
		if (context == null) {
			return null;
		}
		DomLibrary top;
		switch (context.getNodeType()) {
		case 201:
			top = (DomLibrary) context;
			break;
		case 203:
			top = ((DomBlobNode)context).getOwnerLibrary();
			break;
		default:
			top = context.getDocument().getOwnerLibrary();
		}
		if (top == null) {
			top = context.getSession().getDatabase().getRoot();
		}
		return top;
	}

	/**
	 * Reads the whole resource at uri as UTF-8 and returns the location and the text. Any
	 * exception, including a malformed URL, is wrapped as XQST0059, so importModule moves on to
	 * the next import location.
	 */
	private String[] readUriContent(URI uri, XQueryStackTraceElement info) {
		try {
			URI newUri = uri;
			StringBuilder result = new StringBuilder();
			URL url = newUri.toURL();
			InputStream stream = url.openStream();

			Reader isr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			try {
				char[] buf = new char[2048];

				for (int bc = 0; (bc = isr.read(buf)) != -1; ) {
					result.append(buf,0,bc);
				}
			} finally {
				isr.close();
			}
			// an opaque file-scheme URI is turned into a hierarchical one
			if ("file".equals(newUri.getScheme())) {
				if (newUri.isOpaque()) {
					newUri = new File(newUri.getSchemeSpecificPart()).toURI();
				}
			}
			String location = newUri.toString();
			return new String[] {location, result.toString()};
		} catch (Exception e) {
			throw new MinetraXQueryParseException(info, "XQST0059", e, "Encountered an exception while trying to retrieve a module from " + uri.toString());
		}
	}

	/**
	 * True while an import is being resolved, since importModule sets currentScope, even when
	 * allowImports is false.
	 */
	public boolean isImportAllowed() {
		return allowImports || currentScope != null;
	}

	public boolean hasCurrentScope() {
		return currentScope != null;
	}

	/**
	 * Immutable linked list of the namespaces on the current import path; pushScope adds a new
	 * head and leaves this one unchanged.
	 */
	static class ModuleScope {
		private final ModuleScope parentScope;
		private final String namespace;
	
		ModuleScope(String namespace, ModuleScope parent) {
			this.namespace = namespace;
			this.parentScope = parent;
		}
		
		ModuleScope pushScope(String nameSpace) {
			return new ModuleScope(nameSpace, this);
		}
	
		/**
		 * Checks this scope and every ancestor, returning true on the first match.
		 */
		boolean contains(String nameSpace) {
			for (ModuleScope curr = this; curr != null; curr = curr.parentScope) {
				if (curr.namespace.equals(nameSpace)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Exposes settings.
	 */
	CompilerSettings getSettings() {
		return settings;
	}
}
