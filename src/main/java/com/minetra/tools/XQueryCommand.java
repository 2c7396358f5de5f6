/*
 * Registers the xquery command, which runs one query and logs each result value. The query context
 * is the context library or a node under it given by an optional path argument. The query text
 * comes either from an argument or from a --file, and exactly one of them must be present. For a
 * file query, a resolver maps schema imports, module imports and doc() URIs to existing local
 * files before the query is prepared. A query given as an argument runs straight on the context
 * node.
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

class XQueryCommand extends SessionTool {

    public XQueryCommand() {
        super("execute an XQuery, either given as a direct argument or through the --file option", false, null);
    }

    @Override
    String getCommandName() {
        return "xquery";
    }

    @Override
    protected void addCommonOptions() {
        super.addCommonOptions();
        addOptionalArgument(ArgumentDeclaration.PATH_ARGUMENT, "context path for the XQuery");
        addOptionalArgument(ArgumentDeclaration.XQUERY_ARGUMENT, "the XQuery to run");
        addValueOption(OptionDeclaration.INPUTFILE_OPTION, "a file containing the XQuery to run. When present, no arguments may be given (no context path). Imports and calls to doc() will be resolved against the file system first, then against xDB libraries.");
    }

    @Override
    protected void execute(CommandContext context, MinetraSessionIf session) throws Exception {
        String queryContextPath = context.getArgument(ArgumentDeclaration.PATH_ARGUMENT);
        MinetraLibraryChildIf queryContext;
        // No context path means the query runs against the current context library itself.
        if (queryContextPath == null) {
            queryContext = context.getLibrary(session);
        } else {
            queryContext = context.getLibrary(session).getByPath(queryContextPath);
            if (queryContext == null) {
                // A context path that resolves to nothing fails here, before any query source is
                // checked.
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, queryContextPath);
            }
        }
        String xquery = context.getArgument(ArgumentDeclaration.XQUERY_ARGUMENT);
        String xqueryFile = context.getOptionValue(OptionDeclaration.INPUTFILE_OPTION);
        // Together with the next check, this makes exactly one of the argument and --file
        // required.
        if (xquery != null && xqueryFile != null) {
            throw new MinetraToolException("Either give XQuery as an argument, or through --file, not both.");
        }
        if (xquery == null && xqueryFile == null) {
            throw new MinetraToolException("No XQuery given, pass XQuery as an argument, or through --file.");
        }
        MinetraXQueryResultIf result;
        if (xqueryFile != null) {
            // read XQuery from --file and create resolver that resolves to file system first, then tries
            // libraries
            StringBuilder sb = new StringBuilder();
            // FileReader decodes with the platform default charset.
            FileReader reader = new FileReader(xqueryFile);
            try {
                // Reads in 4096-char chunks until read returns -1, and close runs in the finally
                // block even if reading fails.
                char[] buf = new char[4096];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    sb.append(buf, 0, len);
                }
            } finally {
                reader.close();
            }
            xquery = sb.toString();
            // Used only for file-based queries, so that relative imports and doc() calls can find
            // files on disk.
            AbstractXQueryResolver resolver = new AbstractXQueryResolver() {
                @Override
                public Source resolveSchemaImport(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String namespaceUri, List<String> locationHints) {
                    return findExistingSource(locationHints);
                }

                // Returns a source for the first hint that exists as a file. Relative hints
                // resolve against the process working directory through getAbsoluteFile.
                private Source findExistingSource(List<String> locationHints) {
                    for (String hint : locationHints) {
                        File file = new File(hint).getAbsoluteFile();
                        if (file.exists()) {
                            return new StreamSource(file);
                        }
                    }
                    // Null when no hint names an existing file; the --file help says library
                    // lookup then follows.
                    return null;
                }

                @Override
                public Source resolveModuleImport(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String namespaceUri, List<String> locationHints) {
                    return findExistingSource(locationHints);
                }

                @Override
                public Iterator<? extends Source> resolveDocuments(XQueryStackTraceElement locationInfo, MinetraNodeIf qContext, String uri) {
                    // A doc() URI is checked as a file path, the same way as a single location
                    // hint.
                    Source source = findExistingSource(Collections.singletonList(uri));
                    if (source != null) {
                        return Iterators.singletonIterator(source);
                    }
                    // Returns null rather than an empty iterator when no local file matches.
                    return null;
                }
            };
            MinetraXQueryCompilerIf compiler = session.getXQueryCompiler();
            // Resolver and context are set on the compiler before prepareQuery, so both are in
            // place when the query is prepared.
            compiler.setResolver(resolver);
            compiler.setContext(queryContext);
            MinetraPreparedQueryIf preparedQuery = compiler.prepareQuery(xquery);
            result = preparedQuery.executeOn(queryContext);
        } else {
            // Argument queries use executeXQuery directly, so the file-system resolver above is
            // not installed for them.
            result = queryContext.executeXQuery(xquery);
        }
        // Each result value is logged on its own line, in the order the result yields it.
        for (MinetraXQueryValueIf value : result) {
            context.log(value.toString());
        }
    }
}
