/*
 * Locates, loads and parses imported XQuery modules, and rejects duplicate or cyclic imports.
 * loadModule first asks the security policy, then records the namespace in a chain of ModuleImport
 * entries. It then tries the configured resolver and, failing that, each given location against
 * each import location, reading from a URL or from a library path in the database. The text is
 * passed to XQueryMainParser.parse together with this helper, so imports made while that module is
 * parsed extend the same chain. backup and reset let callers save and restore the chain.
 */
package com.minetra.xquery.parser;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.xquery.XQueryCompiler;
import com.minetra.xquery.XQueryQuery;
import com.minetra.xquery.java.JavaModule;
import com.minetra.xquery.types.XQueryValueIf;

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

public class ModuleImportHelper {
    /**
     * Innermost entry of the chain of imported namespaces. It is null until the first loadModule
     * call or after reset(null), and mayImport and isImport test it.
     */
    private ModuleImport mod;
    private final DomNode context;
    private final boolean allowImports;
    private final XQueryCompiler.StaticXQuerySettings settings;
    
    public ModuleImportHelper(DomNode context, XQueryCompiler.StaticXQuerySettings settings, boolean allowImports) {
        this.context = context;
        this.settings = settings;
        this.allowImports = allowImports;
    }
    
    /**
     * Entries are immutable and add returns a new head, so a chain saved here stays unchanged by
     * later imports and can be restored with reset.
     */
    ModuleImport backup() {
        return mod;
    }
    
    void reset(ModuleImport nmod) {
        mod = nmod;
    }
    
    /**
     * Imports a module into the namespace. 
     *
     * The module is first looked up with the configured resolver, if any;
     * otherwise the locations are tried against the import locations.
     *
     * @param namespace the namespace to load
     * @param parentLocation the location of the importing module
     * @param locations the module locations
     * @param info context for error handling
     * @return the parsed module
     * @throws MinetraXQueryParseException any kind of error related to loading 
     *            the module.
     */
    public XQueryQuery loadModule(String namespace, String parentLocation, final List<String> locations, XQueryStackTraceElement info) {
        // The policy check runs before the chain is touched, so a refused import leaves the chain
        // as it was. The locations are passed as a read-only view.
        if (!settings.getPolicy().allowModuleImport(namespace, Collections.unmodifiableList(locations))) {
            throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import module " + namespace);
        }
        
        if (mod != null) {
            // Finding the namespace anywhere in the chain means it is being imported again, either
            // directly or through a cycle such as A importing B importing A.
            if (mod.contains(namespace)) {
                throw new MinetraXQueryParseException(info, "XQST0073", "duplicate and/or cyclic module import");
            }
            mod = mod.add(namespace);
        } else {
            // The first import starts a chain with no parent.
            mod = new ModuleImport(namespace, null);
        }
        
        //attempt to parse the parent location as an URI
        final URI parentURI;
        Iterator<String> locIt;
        try {
            parentURI = new URI(parentLocation);
            // Guava's transform is lazy, so each location is resolved against the parent only when
            // the search loop below asks for it.
            locIt = Iterators.transform(locations.iterator(),
                    new Function<String, String>() {
                        public String apply(String from) {
                            URI location;
                            try {
                                location = new URI(from);
                                // Relative locations are resolved against the importing module.
                                // "util.xq" under "minetra:/lib/main.xq" becomes
                                // "minetra:/lib/util.xq"; a location that is not a URI passes
                                // unchanged.
                                return parentURI.resolve(location).toString();
                            }
                            catch (URISyntaxException e) {
                                return from;
                            }
                        }
                    }
            );
        }
        catch (URISyntaxException e) {
            //it's no URI at all: do no processing on the locations
            locIt = locations.iterator();
        }
        String modContent = null;
        String location = null;

        // When the resolver returns a Source, its content is parsed right away and the location
        // list is not searched. A null Source falls through to that search. The resolver receives
        // the locations as given, not resolved against the parent.
        XQueryResolverIf resolver = settings.getResolver();
        if (resolver != null) {
            Source source = resolver.resolveModuleImport(info, context, namespace, locations);
            if (source != null) {
                location = source.getSystemId();
                if (source instanceof DOMSource) {
                    modContent = nodeContent((DOMSource) source);
                }
                else if (source instanceof StreamSource) {
                    modContent = streamContent(info, (StreamSource) source);
                }
                else {
                    throw new MinetraXQueryParseException(info, "XQST0059", "XQuery resolver returned an unsupported source type: " + source.getClass().getName());
                }
                // Without a system ID the module is parsed under the location name
                // resolved-stream.
                if (location == null) {
                    location = "resolved-stream";
                }
                return XQueryMainParser.parse(modContent, this, location, settings);
            }
        }

        List<URI> importLocations = settings.getImportLocations();
        // With no configured import locations the single base "." is used. A relative location
        // then stays relative, and loadModuleLocal looks it up from the context library.
        if (importLocations.isEmpty()) {
            importLocations = Lists.newArrayList(URI.create("."));
        }
        
        // Each location is tried against each import location in order, and the first load that
        // succeeds ends both loops. Parse and URI syntax errors from one attempt are dropped so
        // that the next candidate is tried.
        while (locIt.hasNext() && modContent == null) {
            location = locIt.next();
            for (URI importLocation: importLocations) {
                try {
                    URI uri = new URI(location);
                    uri = importLocation.resolve(uri);
                    
                    final String[] result;
                    String scheme = uri.getScheme();
                    // A scheme other than minetra means a URL. No scheme or minetra means a database
                    // path taken from the scheme-specific part, so "minetra:/lib/m.xq" gives
                    // "/lib/m.xq".
                    if (scheme != null && !"minetra".equals(scheme)) {
                        result = loadModuleFromURL(uri, info);
                    } else {
                        result = loadModuleLocal(uri.getSchemeSpecificPart(), info);
                    }
                    // The location becomes the full library path or URL the content came from, and
                    // the parser receives it as the module location.
                    location = result[0];
                    modContent = result[1];
                    break;
                }
                catch (MinetraXQueryParseException e) {
                }
                catch (URISyntaxException e) {
                }
            }
        }
        
        // Reached only when every pair of location and import location failed, so the message
        // lists both the requested locations and the import locations.
        if (modContent == null) {
            //all locations exhausted
            String locationsStr = importLocations.toString();
            throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import, module namespace '" + namespace + "' at " + locations + " (import locations: " + locationsStr + ") could not be found");
        }
        
        return XQueryMainParser.parse(modContent, this, location, settings);
    }

    /**
     * Reads the whole source as text. It prefers the Reader, then the InputStream decoded as
     * UTF-8, then opens the system ID as a URL. The reader is closed even when reading fails. I/O
     * and URI errors become XQST0059 parse errors.
     */
    private String streamContent(XQueryStackTraceElement info, StreamSource source) {
        try {
            String location = source.getSystemId();
            Reader reader = source.getReader();
            if (reader == null) {
                InputStream stream = source.getInputStream();
                if (stream != null) {
                    reader = new InputStreamReader(stream, "UTF-8");
                }
                else if (location != null) {
                    URL url = new URI(location).toURL();
                    reader = new InputStreamReader(url.openStream(), "UTF-8");
                }
                else {
                    throw new MinetraXQueryParseException(info, "XQST0059", "XQuery resolver returned a plain Source or a subtype not recognized by xDB, and system ID is null");
                }
            }
            try {
                StringBuilder builder = new StringBuilder();
                char[] cbuf = new char[4096];
                int count;
                 while ((count = reader.read(cbuf)) != -1) {
                     builder.append(cbuf, 0, count);
                 }
                 return builder.toString();
            } finally {
                reader.close();
            }
        }
        catch (IOException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Encountered an exception while trying to retrieve a module");
        }
        catch (URISyntaxException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "XQuery resolver returned an illegal URI in a Source");
        }
    }

    /**
     * A document node yields the text content of its document element. Node type 203 is read
     * through XQueryValueIf.asString, and any other node yields its own text content.
     */
    private String nodeContent(DOMSource source) {
        Node node = source.getNode();
        switch (node.getNodeType()) {
            case Node.DOCUMENT_NODE: {
                return ((Document) node).getDocumentElement().getTextContent();
            }
            case 203: {
                return ((XQueryValueIf) node).asString();
            }
            default: {
                return node.getTextContent();
            }
        }
    }

    /**
     * Loads the module content
     * @param location the library path of the module.
     * @param info Context in which the error occurred.
     * @return An array containing the full path and the content of the module
     */
    protected String[] loadModuleLocal(String location, XQueryStackTraceElement info) {
        //New import, so lets find it
        DomLibrary top;
        // A path starting with "/" is walked from the database root, and any other path from the
        // library that getContext derives from the context node.
        if (location.startsWith("/")) {
            //absolute path
            top = context.getSession().getDatabase().getRoot();
        }
        else {
            top = getContext();
        }

        DomBasicLibraryChild current = top;
        StringTokenizer pathTok = new StringTokenizer(location, "/"); //split the path in tokens
        String currToken = null;
        // Walks the path one segment at a time. Before each step the current node must be a
        // readable node of type 201. "." stays in place, ".." moves to the owner library, and any
        // other name looks up a child. The last node is never checked, so for "/lib/m.xq" only
        // root and lib must pass. A null start library skips the loop.
        while (pathTok.hasMoreTokens() && top != null && current != null) {
            if (current.getNodeType() != 201 || !current.isReadable()) {
                // currToken is the segment that led to the current node, so it is null when the
                // starting library fails the check.
                throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: " + currToken + " in path (\"" + location + "\") is not a library or not accessible");
            }
            top = (DomLibrary) current;
            currToken = pathTok.nextToken();
            if (".".equals(currToken)) {
                continue;
            }
            else if ("..".equals(currToken)) {
                current = top.getOwnerLibrary();
            }
            else {
                current = top.get(currToken);
            }
        }

        // current is null when a step found nothing or when getContext gave no starting library.
        if (current == null) {
            //library not found
            throw new MinetraXQueryParseException(info, "XQST0059", "Error in module import: " + location + " could not be found");
        }

        // Full path first and content second, the order loadModule reads from result[0] and
        // result[1].
        return new String[] { current.getFullPath(), current.asString() };
    }

    /**
     * With a library context the class is loaded through the session's classForName, otherwise
     * through Class.forName. A missing class becomes an XQST0059 parse error naming the namespace.
     */
    public static JavaModule loadJavaModule(XQueryStackTraceElement info, String namespace, String className, MinetraLibraryIf context) {
        Class<?> clazz;
        try {
            if (context != null) {
                Session session = (Session)context.getSession();
                clazz = session.classForName(className);
            }
            else {
                clazz = Class.forName(className);
            }
        }
        catch (ClassNotFoundException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Could not load Java module " + namespace);
        }
        return new JavaModule(namespace, clazz);
    }

    /**
     * returns the Library possible used as context
     */
    DomLibrary getContext() {
        // Maps the context node to a library. Node type 201 is used as it is, type 203 gives its
        // owner library, and any other node gives the owner library of its document. A null
        // context gives null, and then loadModuleLocal reports relative paths as not found.
        if (context == null) {
            return null;
        }
        DomLibrary top;
        switch (context.getNodeType()) {
            case 201:
                top = (DomLibrary) context;
                break;
            case 203:
                top = ((DomBlobNode) context).getOwnerLibrary();
                break;
            default:
                top = context.getOwnerDomDocument().getOwnerLibrary();
                break;
        }
        // Falling back to the root means the result is non-null whenever the context itself is not
        // null.
        if (top == null) {
            //context node has no owner library: fall back to the root library
            top = context.getSession().getDatabase().getRoot();
        }
        return top;
    }

    private String[] loadModuleFromURL(URI uri, XQueryStackTraceElement info) {
        try {
            URI newUri = uri;
            StringBuilder result = new StringBuilder();
            URL url = newUri.toURL();
            InputStream stream = url.openStream();
            Reader isr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                char[] buf = new char[2048];
                int bc = 0;
                while ((bc = isr.read(buf)) != -1) {
                    result.append(buf, 0, bc);
                }
            }
            finally {
                isr.close();
            }
            // An opaque file URI such as file:lib/m.xq is rebuilt through File, so the recorded
            // location is an absolute hierarchical file URI.
            if ("file".equals(newUri.getScheme()) && newUri.isOpaque()) {
                newUri = new File(newUri.getSchemeSpecificPart()).toURI();
            }
            String location = newUri.toString();
            return new String[] { location, result.toString() };
        }
        catch (Exception e) {
           throw new MinetraXQueryParseException(info, "XQST0059", e, "Encountered an exception while trying to retrieve a module from " + uri.toString());
        }
    }

    /**
     * Imports are allowed when the helper was built with allowImports or once a module import has
     * begun, so a module loaded by an import may import further modules.
     */
    public boolean mayImport() {
        return allowImports || mod != null; 
    }
    
    public boolean isImport() {
        return mod != null; 
    }
    
    /**
     * Immutable linked list that runs from the innermost namespace out to the first one. add
     * returns a new head and leaves this entry unchanged. Example: in the chain A then B,
     * contains("A") is true, so importing A again is rejected.
     */
    static class ModuleImport {
        private final ModuleImport parent;
        private final String namespace;
        
        ModuleImport(String namespace, ModuleImport parent) {
            this.namespace = namespace;
            this.parent = parent;
        }
        
        ModuleImport add(String nameSpace) {
            return new ModuleImport(nameSpace, this);
        }
        
        boolean contains(String nameSpace) {
            // The scan visits every entry up to the root, so duplicates are found at any depth,
            // not just in the direct parent.
            for (ModuleImport curr=this; curr != null; curr=curr.parent) {
                if (curr.namespace.equals(nameSpace)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    XQueryCompiler.StaticXQuerySettings getSettings() {
        return settings;
    }
}
