package com.minetra.xquery.parser;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.minetra.dom.DomBlobNode;
import com.minetra.dom.DomLibrary;
import com.minetra.dom.DomNode;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.XQueryResolverIf;
import com.minetra.xDB_10_5_11.JavaModule;
import com.minetra.xDB_10_5_11.XQueryValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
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
 * Imports XQuery library modules for one query context. It checks the security policy, tracks the
 * chain of namespaces being imported to reject cycles, loads sources from the query resolver first
 * and then from the listed locations, and compiles everything into one module.
 */
public class ModuleImporter {

    private final DomNode context;

    // chain of module namespaces that are currently being imported
    static class ImportChain {
        /**
         * Immutable linked list with the innermost import first. extend leaves this chain
         * untouched, so anyone holding an earlier chain still sees the outer scope only.
         */
        private final ImportChain parent;
        private final String namespace;

        ImportChain(String namespace, ImportChain parent) {
            this.namespace = namespace;
            this.parent = parent;
        }
        /* returns an extension of this ImportChain */
        ImportChain extend(String nameSpace) {
            return new ImportChain(nameSpace, this);
        }
        /* returns true if this ImportChain contains nameSpace */
        boolean contains(String nameSpace) {
            for (ImportChain curr = this; curr != null; curr = curr.parent) {
                if (curr.namespace.equals(nameSpace)) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Null while no module import is in progress. isImportAllowed treats a non-null scope as
     * permission to import.
     */
    private ImportChain moduleScope;
    private final boolean allowImports;
    private final com.minetra.xquery.XQueryCompiler.StaticXQuerySettings settings;

    public ModuleImporter(DomNode context, com.minetra.xquery.XQueryCompiler.StaticXQuerySettings settings, boolean allowImports) {
        this.context = context;
        this.settings = settings;
        this.allowImports = allowImports;
    }

    ImportChain getModuleScope() {
        return moduleScope;
    }

    void setModuleScope(ImportChain moduleScope) {
        this.moduleScope = moduleScope;
    }

    /**
     * Query interface for importing a module, eagerly loading the sources, and returns an executable query on them
     * @param namespace module namespace used by the importing query
     * @param parentLocation URI of the query that imports the module
     * @param locations list of URIs to locations where this module may be found
     * @param info for error messages
     */
    public com.minetra.xquery.CompiledQuery importModule(String namespace, String parentLocation, List<String> locations, XQueryStackTraceElement info) {

        // The policy runs before cycle tracking or any loading. It receives a read-only view, so
        // it cannot change the list used below.
        if ( !settings.getPolicy().allowModuleImport(namespace, Collections.unmodifiableList(locations)) ) {
            throw new MinetraXQuerySecurityException(info, "Query not allowed to import module " + namespace);
        }

        // A non-null scope means this import is nested inside another. A namespace already on the
        // chain, e.g. A imports B imports A, is rejected as XQDY0054.
        if (moduleScope != null) {
            // detect cyclic imports
            if (moduleScope.contains(namespace)) {
                throw new MinetraXQueryParseException(info, "XQDY0054",
                        "duplicate and/or cyclic module import");
            }
            // The scope is extended before the sources are parsed. Imports reached while parsing
            // this module, through the Resolver that is given this importer, therefore see this
            // namespace.
            moduleScope = moduleScope.extend(namespace);
        } else {
            moduleScope = new ImportChain(namespace, null);
        }

        // Resolve the URI if we can
        Iterator<String> locIt;
        // Relative locations resolve lazily against the importing query's URI, e.g.
        // "file:/q/main.xq" with "lib.xq" gives "file:/q/lib.xq". A location that is not a valid
        // URI is kept as written. If the parent URI is invalid, all locations are used unchanged.
        try {
            final URI parentURI = new URI(parentLocation);
            locIt = Iterators.transform(locations.iterator(), new Function<String, String>() {
                @Override
                public String apply(String from) {
                    try {
                        URI location = new URI(from);
                        return parentURI.resolve(location).toString();
                    }
                    catch (URISyntaxException e2) {
                        return from;
                    }
                }
            });
        }
        catch (URISyntaxException e1) {
            locIt = locations.iterator();
        }

        // parse the module sources and compile them to an executable query
        Resolver res;
        XQueryResolverIf resolver = settings.getResolver();
        ModuleExpr moduleAST = null;
        ParseContext parseContext = new ParseContext(null, settings.getXmlVersion() );
        res = new Resolver(parseContext, this, settings);
        StringBuffer expr = new StringBuffer();
        // The query resolver gets the first chance and receives the unresolved locations.
        // Location-based loading runs only if the resolver yielded no module. Every loaded source
        // is appended to expr, which is compiled together with the AST.
        if (resolver != null) {
            moduleAST = importFromResolver(namespace, info, resolver, locations, parseContext, res, expr);
        }
        if (moduleAST == null) {
            moduleAST = importFromLocations(info, locIt, parseContext, res, expr);
        }
        if (moduleAST == null) {
            throw new MinetraXQueryParseException(info,
                    "XQST0059",
                    "Error in module import, module namespace '"+namespace+"' at "+locations+" could not be found");
        }
        return QueryCompiler.compileModule(expr.toString(), settings, moduleAST, parseContext, res);
    }

    /**
     * Import a module from query resolvers
     * @param namespace the expected namespace of the module
     * @param info for error messages
     * @param resolver to use
     * @param locations to resolve
     * @param parseContext parse context
     * @param res resolver
     * @param expression buffer that the source code of every loaded module is appended to
     * @return an ast representing the module
     */
    private ModuleExpr importFromResolver(String namespace, XQueryStackTraceElement info, XQueryResolverIf resolver, List<String> locations, ParseContext parseContext, Resolver res, StringBuffer expression) {
        // Every source the resolver returns is read, parsed and merged into one AST. A failing
        // source is remembered and the rest are still tried. The last failure is rethrown only if
        // no source produced a module; otherwise it is dropped.
        ModuleExpr moduleAST = null;
        Iterator<? extends Source> sources;
        MinetraXQueryParseException exception = null;
        String location;
        String modContent;
        Source src;
        sources = resolver.resolveModuleImports(
                info, context, namespace,
                locations);
        if (sources != null) {
            while (sources.hasNext()) {
                try {
                    src = sources.next();
                    location = src.getSystemId();
                    // Only DOMSource and StreamSource are read. Any other type raises XQST0059,
                    // which the catch below records like a parse error.
                    if (src instanceof DOMSource) {
                        // load DOMSource subtype
                        modContent = readDomSource((DOMSource) src);
                    }
                    else if (src instanceof StreamSource) {
                        // load content from StreamSource
                        modContent = readStreamSource(info,
                                (StreamSource) src);
                    }
                    else {
                        throw new MinetraXQueryParseException(info, "XQST0059",
                                "XQuery resolver returned an unsupported source type: "+
                                  src.getClass().getName());
                    }
                    // The system ID is taken before reading. A source without one is reported
                    // under a fixed name.
                    if (location == null) {
                        location = "resolved-stream"; // to show up in error messages
                    }
                    // Null content, e.g. a DOM node without text, is skipped and does not count as
                    // a module.
                    if (modContent != null) {
                        expression.append(modContent);
                        parseContext.setFileName(location);
                        ModuleExpr ast = QueryCompiler.parseModule(
                                modContent, settings, parseContext, res);
                        // if we have already imported a module, merge the variable and
                        // function declarations of both ast's
                        if (moduleAST != null) {
                            mergeModules(moduleAST, ast);
                        }
                        else {
                            moduleAST = ast;
                        }
                    }
                }
                catch (MinetraXQueryParseException e2) {
                    // in case of a compilation error
                    // record it, but allow the rest of the
                    // sources to be tried
                    exception = e2;
                }
                // The flag is set after every source, including failed ones. It is reset to false
                // before a normal return.
                res.setModuleLoaded(true);
            }
        }
        if (moduleAST == null && exception != null) {
            // if the module was not loaded correctly,
            // and the compilation produced an exception, throw it
            throw exception;
        }
        res.setModuleLoaded(false);
        return moduleAST;
    }

    /**
     * Import a module from a set of URIs
     * @param info for error messages
     * @param locIt iterator over the URIs
     * @param parseContext parse context
     * @param res resolver
     * @param expr expression (output) buffer
     * @return an ast representing the module
     */
    private ModuleExpr importFromLocations(XQueryStackTraceElement info, Iterator<String> locIt, ParseContext parseContext, Resolver res, StringBuffer expr) {
        // Configured import locations act as base URIs, and each location is tried against each
        // base in order. An empty list means a single base of ".".
        List<URI> importLocations = settings.getImportLocations();
        if (importLocations.isEmpty()) {
            importLocations = Lists.newArrayList(URI.create("."));
        }

        // For each location, the first base that yields a module wins. Once any module has loaded,
        // later locations are tried against the first base only, and their content is merged in.
        ModuleExpr moduleAST = null;
        Exception exception = null;
        while (locIt.hasNext()) {
            String location = locIt.next();
            for (URI importLocation : importLocations) {
                try {
                    URI uri = new URI(location);
                    uri = importLocation.resolve(uri);

                    String scheme = uri.getScheme();
                    final String[] result;
                    // No scheme or the "minetra" scheme means a database library path. For example,
                    // "minetra:/lib/m.xq" passes "/lib/m.xq", which starts at the root library. Any
                    // other scheme is read through its URL.
                    if (scheme == null || "minetra".equals(scheme)) {
                        result = resolveLibraryPath(uri.getSchemeSpecificPart(), info);
                    }
                    else {
                        result = readUriModule(uri, info);
                    }
                    // Replaced by the full library path or the normalized URI, so the file name
                    // and error messages use it.
                    location = result[0];
                    String modContent = result[1];

                    if (modContent != null) {
                        parseContext.setFileName(location);
                        expr.append(modContent);
                        final ModuleExpr ast = QueryCompiler.parseModule(modContent, settings, parseContext, res);
                        if (moduleAST != null) {
                            mergeModules(moduleAST, ast);
                        }
                        else {
                            moduleAST = ast;
                        }
                        res.setModuleLoaded(true);
                    }
                }
                catch (MinetraXQueryParseException e2) {
                    // in case of a compilation error
                    // record it, but allow the rest of the
                    // sources to be tried
                    exception = e2;
                }
                catch (URISyntaxException e) {
                    // An invalid location is recorded like a parse failure. It surfaces as
                    // XQST0059 only if nothing is loaded.
                    exception = e;
                }
                if (moduleAST != null) {
                    break;
                }
            }
        }
        // Only the most recently recorded failure is reported.
        if (moduleAST == null && exception != null) {
            // if the module was not loaded correctly,
            // and the compilation produced an exception, throw it
            if (exception instanceof MinetraXQueryParseException) {
                throw (MinetraXQueryParseException) exception;
            }
            else {
                throw new MinetraXQueryParseException(info, "XQST0059", exception, exception.getMessage());
            }
        }
        res.setModuleLoaded(false);
        return moduleAST;
    }

    /**
     * Merge target and source to target
     * @param targetAST ast to merge into
     * @param sourceAST ast to merge
     */
    private void mergeModules(ModuleExpr targetAST, ModuleExpr sourceAST) {
        // merge variables
        List<VariableDecl> targetVariables = targetAST.getVariableDeclarations();
        // New lists are built, so neither AST's original lists are modified. Source declarations
        // follow the target's, and duplicate names are kept as they are.
        List<VariableDecl> sourceVariables = sourceAST.getVariableDeclarations();
        List<VariableDecl> variables = new ArrayList<VariableDecl>(targetVariables.size() + sourceVariables.size());
        variables.addAll(targetVariables);
        variables.addAll(sourceVariables);
        targetAST.setVariables(variables);
        // merge functions
        List<FunctionDeclaration> targetFunctions = targetAST.getFunctions();
        List<FunctionDeclaration> sourceFunctions = sourceAST.getFunctions();
        List<FunctionDeclaration> functions = new ArrayList<FunctionDeclaration>(targetFunctions.size() + sourceFunctions.size());
        functions.addAll(targetFunctions);
        functions.addAll(sourceFunctions);
        targetAST.setFunctions(functions);
    }

    /** load module content from a StreamSource, from its reader, its stream or its system ID */
    private String readStreamSource(XQueryStackTraceElement info,
                                    StreamSource src) {
        // Content comes from the source's reader first. Next comes its input stream decoded as
        // UTF-8, and last the system ID opened as a URL. Whichever reader is used is closed here,
        // including one supplied by the source.
        try {
            String location = src.getSystemId();

            Reader reader = src.getReader();
            if (reader == null) {
                InputStream stream = src.getInputStream();
                if (stream != null) {
                    reader = new InputStreamReader(stream, "UTF-8");
                }
                else {
                    if (location != null) {
                        URL url = new URI(location).toURL();
                        reader = new InputStreamReader(url.openStream(), "UTF-8");
                    }
                    else {
                        throw new MinetraXQueryParseException(info,
                                "XQST0059",
                                "XQuery resolver returned a plain Source or a subtype not recognized by xDB, and system ID is null");
                    }
                }
            }
            try {
                StringBuilder builder = new StringBuilder();
                // Reads in 4096-char chunks until the end of input (-1).
                char [] cbuf = new char[4096];
                int count;
                while ((count = reader.read(cbuf)) != -1) {
                    builder.append(cbuf, 0, count);
                }
                return builder.toString();
            }
            finally {
                reader.close();
            }
        }
        catch (IOException e) {
            // IOExceptions are legitimate reasons to invalidate this import,
            // raise an XQST0059 in this case.
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Encountered an exception while trying to retrieve a module");
        }
        catch (URISyntaxException e) {
            // Raised when the system ID cannot be parsed as a URI.
            throw new MinetraXQueryParseException(info, "XQST0059", e, "XQuery resolver returned an illegal URI in a Source");
        }
    }

    /** read the module content from the node of a DOMSource */
    private String readDomSource(DOMSource src) {
        // Only text content is kept and markup is dropped. A document yields the text of its
        // document element. Node type 203 uses XQueryValue.asString, and any other node uses
        // getTextContent.
        Node node = src.getNode();

        switch(node.getNodeType()) {
        case Node.DOCUMENT_NODE:
            return ((Document)node).getDocumentElement().getTextContent();
        case MinetraNodeIf.BLOB_NODE:
            return ((XQueryValue)node).asString();
        default:
            return node.getTextContent();
        }
    }

    /**
     * Resolve a path as specified after the minetra:/ scheme
     * @param location path part of the URI
     * @param info for error messages
     * @return a two-element array containing the full path of the node and its content
     */
    protected String[] resolveLibraryPath(String location, XQueryStackTraceElement info) {
        // first resolve the path through the libraries, then get the source code of the node
        DomBasicLibraryChild current;
        DomLibrary top;
        // A leading "/" starts at the database root library; otherwise the walk starts at
        // getLibraryRoot(). A null start leaves current null, which ends in "could not be found".
        if (location.startsWith("/")) {
            top = context.getSession().getDatabase().getRootLibrary();
        } else {
        top = getLibraryRoot();
        }
        current = top;
        // StringTokenizer drops empty segments, so "a//b" walks like "a/b". "." stays put and ".."
        // moves to the parent library.
        StringTokenizer pathTok = new StringTokenizer(location, "/");
        String currToken = null;
        // Only the node being descended from must be a readable type-201 node. The final segment
        // may name any node, e.g. "/lib/m.xq" checks root and lib but not m.xq. A missing child
        // ends the loop with current null.
        while (pathTok.hasMoreTokens() && top != null && current != null) {
            if (   current.getNodeType() != MinetraNodeIf.LIBRARY_NODE
                    || !current.isReadable()) {
                throw new MinetraXQueryParseException(info,
                                                    "XQST0059",
                                                    "Error in module import: "+currToken+" in path (\""+
                                                    location+"\") is not a library or not accessible");
            }
            top = (DomLibrary)current;
            currToken = pathTok.nextToken();
            if (".".equals(currToken)) {
                // current node not advanced
            } else if ("..".equals(currToken)) {
                current = top.getOwnerLibrary();
            } else {
                current = top.get(currToken);
            }
        }
        if (current == null) {
            throw new MinetraXQueryParseException(info,
                                                "XQST0059",
                                                "Error in module import: "+location+" could not be found");
        }
        // Returns the node's full path, used as the module's file name, and its string content as
        // the source.
        return new String[]{ current.getFullPath(), current.asString() };
    }

    /**
     * @param info for error messages
     * @param globalNamespace the querylet namespace (assigned to the functions)
     * @param className the java class name
     * @param context (sub-)library to load class from, or null
     * @return JavaModule for className
     */
    public static JavaModule loadJavaModule(XQueryStackTraceElement info, String globalNamespace, String className, MinetraLibraryIf context) {
        // With a library context, the class is loaded through that session's classForName;
        // otherwise Class.forName uses this class's loader. A missing class raises XQST0059.
        Class<?> clazz;
        try {
            if (context != null) {
                Session session = (Session)context.getSession();
                clazz = session.classForName(className);
            } else {
            clazz = Class.forName(className);
            }
        }
        catch (ClassNotFoundException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e, "Could not load Java module " + globalNamespace);
        }

        return new JavaModule(globalNamespace, clazz);
    }

    /**
     * @return the library node where minetra path search starts, or null if this ModuleImporter is not associated with a database context
     */
    DomLibrary getLibraryRoot ()
    {
        // Without a context node there is no start library, and relative minetra paths are not
        // found.
        if (context == null) {
            return null;
        }

        DomLibrary top;
        // Node type 201 is used as is and type 203 uses its parent library. Any other node uses
        // the library holding its document, falling back to the root library when that is null.
        switch (context.getNodeType()) {
        case MinetraNodeIf.LIBRARY_NODE:
            top = (DomLibrary)context; break;
        case MinetraNodeIf.BLOB_NODE:
            top = ((DomBlobNode)context).getOwnerLibrary();
            break;
        default:
            top = context.getOwnerDomDocument().getOwnerLibrary();
        }

        if (top == null) {
            top = context.getSession().getDatabase().getRootLibrary();
        }

        return top;
    }

    /**
     * Load a module from a URI
     * @param uri to load the module from
     * @param info context information
     * @return a two-element array containing the URI of the document (may be normalized), and the node content
     */
    private String[] readUriModule(URI uri, XQueryStackTraceElement info) {
        // Reads the whole resource as UTF-8. Any failure, including a non-absolute URI rejected by
        // toURL, becomes XQST0059 naming the URI.
        try {
            URI newUri = uri;
            StringBuilder result = new StringBuilder();

            URL url= newUri.toURL();
            InputStream stream = url.openStream();
            Reader isr = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            try {
                char [] buf = new char[2048];
                int bc;
                while ((bc = isr.read(buf)) != -1) {
                    result.append(buf, 0, bc);
                }
            } finally {
                isr.close();
            }

            // An opaque file URI such as "file:lib/m.xq" is rewritten after reading into an
            // absolute one resolved against the working directory, e.g. "file:/work/lib/m.xq".
            if ("file".equals(newUri.getScheme()) && newUri.isOpaque()) {
                newUri = new File(newUri.getSchemeSpecificPart()).toURI();
            }
            String location = newUri.toString();
            return new String[]{ location, result.toString() };
        }
        catch (Exception e) {
            throw new MinetraXQueryParseException(info, "XQST0059", e,
                    "Encountered an exception while trying to retrieve a module from " + uri.toString());
        }
    }

    /**
     * Nested imports are allowed even when the top-level query was created without import
     * permission.
     */
    public boolean isImportAllowed() {
        return allowImports || moduleScope != null;
    }

    public boolean hasActiveImport() {
        return moduleScope != null;
    }

    com.minetra.xquery.XQueryCompiler.StaticXQuerySettings getSettings() {
        return settings;
    }
}
