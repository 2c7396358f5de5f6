/*
 * Implements the xquery command. It picks a query context, either the current library or a path
 * under it, takes the query from exactly one of an argument or a file, runs it and logs every
 * result value. Queries read from a file are compiled with a resolver that looks up schema
 * imports, module imports and doc() calls as files on disk. Queries given inline run straight on
 * the context node without that resolver.
 */
package com.minetra.tools;

import com.google.common.collect.Iterators;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.query.interfaces.AbstractXQueryResolver;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

class XQuery extends MinetraDBTool {

    public XQuery() {
        super("execute an XQuery, either given as a direct argument or through the --file option", false, null);
    }

    String getCommandName() {
        return "xquery";
    }

    protected void initArgumentDeclarations() {
        super.initArgumentDeclarations();
        addOptionalArgument(ArgumentDeclaration.PATH_ARGUMENT, "context path for the XQuery");
        addOptionalArgument(ArgumentDeclaration.XQUERY_ARGUMENT, "the XQuery to run");
        addValueOption(OptionDeclaration.INPUTFILE_OPTION,
                "a file containing the XQuery to run. When present, no arguments may be given (no context path). " +
                        "Imports and calls to doc() will be resolved against the file system first, then against xDB libraries.");
    }

    protected void performAction(final MinetraCommandLineTool.CommandContext context, final MinetraSessionIf session) throws Exception {
        // Positional path argument; when it is absent, the current library itself is the context.
        String queryContextPath = context.get(ArgumentDeclaration.PATH_ARGUMENT);
        // Find the context
        MinetraLibraryChildIf queryContext;
        if (queryContextPath == null) {
            queryContext = context.getCurrentLibrary(session);
        } else {
            queryContext = context.getCurrentLibrary(session).getByPath(queryContextPath);
            if (queryContext == null) {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, queryContextPath);
            }
        }
        String xquery = context.get(ArgumentDeclaration.XQUERY_ARGUMENT);
        String xqueryFile = context.get(OptionDeclaration.INPUTFILE_OPTION);
        // Exactly one query source is allowed, so giving both or neither is an error.
        if (xquery != null && xqueryFile != null) {
            throw new MinetraToolException("Either give XQuery as an argument, or through --file, not both.");
        }
        if (xquery == null && xqueryFile == null) {
            throw new MinetraToolException("No XQuery given, pass XQuery as an argument, or through --file.");
        }

        MinetraXQueryResultIf result;
        if (xqueryFile != null) {
            // Read XQuery from file
            StringBuilder sb = new StringBuilder();
            // FileReader decodes the file with the platform default charset.
            FileReader reader = new FileReader(xqueryFile);
            try {
                // The file is read in chunks of up to 4096 chars until read returns -1, and
                // finally closes the reader even if reading fails.
                char[] buf = new char[4096];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    sb.append(buf, 0, len);
                }
            } finally {
                reader.close();
            }
            xquery = sb.toString();
            // a resolver that will try to resolve modules/imports/calls to doc()
            // against the file system first, then against xDB libraries
            AbstractXQueryResolver resolver = new AbstractXQueryResolver() {
                public Source resolveSchemaImport(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String namespaceUri,
                        List<String> locationHints) {
                    return resolveInFileSystem(locationHints);
                }

                private Source resolveInFileSystem(List<String> locationHints) {
                    // Hints are tried in order and the first existing file wins; null means no
                    // file matched.
                    for (String hint : locationHints) {
                        // Relative hints are resolved against the process working directory.
                        File file = new File(hint).getAbsoluteFile();
                        if (file.exists()) {
                            return new StreamSource(file);
                        }
                    }
                    return null;
                }

                public Source resolveModuleImport(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String namespaceUri,
                        List<String> locationHints) {
                    return resolveInFileSystem(locationHints);
                }

                public Iterator<? extends Source> resolveDocuments(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String uri) {
                    // The doc() URI is treated as a single file path hint.
                    Source source = resolveInFileSystem(Collections.singletonList(uri));
                    if (source != null) {
                        return Iterators.singletonIterator(source);
                    }
                    // Returned when no file exists for the URI.
                    return null;
                }
            };
            // The resolver and context are set on the compiler before the query is prepared, and
            // the same context node is then passed to executeOn.
            MinetraXQueryCompilerIf compiler = session.getXQueryCompiler();
            compiler.setResolver(resolver);
            compiler.setContext(queryContext);
            MinetraPreparedQueryIf preparedQuery = compiler.prepareQuery(xquery);
            result = preparedQuery.executeOn(queryContext);
        } else {
            // Run XQuery given as an argument
            result = queryContext.executeXQuery(xquery);
        }
        for (MinetraXQueryValueIf value : result) {
            // Each value is logged by its own call, in result order, in its toString form.
            context.log(value.toString());
        }
    }
}
