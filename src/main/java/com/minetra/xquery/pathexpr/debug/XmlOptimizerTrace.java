/*
 * Accumulates one PathExpressionDebugImpl per startPathExpression call, in call order, and on
 * print turns them into a pretty-printed XML optimizertrace document. The start time is fixed when
 * the trace is constructed and the end time when the document is built, so the duration spans from
 * construction to printing. print writes nothing unless at least one recorded expression has a
 * library node or a non-empty initial index list. When it does write, every recorded expression is
 * included, even those that failed that test.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.dom.DomDocument;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.kernel.Session;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.PathExpr2;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.ls.LSSerializer;

public class XmlOptimizerTrace implements OptimizerTrace {
    private final Date startTime;

    private final String queryText;

    /**
     * Grows with each startPathExpression call and nothing here removes entries, so printing twice
     * writes the same expressions again, with a new end time.
     */
    private final List<PathExpressionDebugImpl> pathExpressionDebugs = new ArrayList<PathExpressionDebugImpl>();

    /**
     * Create an XmlOptimizerTrace.
     * @param queryText The problem query text, <code>null</code> if that was not recorded.
     */
    public XmlOptimizerTrace(String queryText) {
        this.queryText = queryText;
        this.startTime = DebugXmlUtil.getTimestamp();
    }


    public boolean hasPathExpressions() {
        // True once startPathExpression has run at least once, even when print would then skip
        // output because no expression passes its test.
        return pathExpressionDebugs.size() > 0;
    }
    
    /** {@inheritDoc}. */
    public void print(PrintWriter printWriter, Session session, QueryContext2 queryContext) {
        // Example: one expression has no library node and an empty initial index list, and a
        // second has an initial list of size 3. The second sets print, so both are written.
        boolean print = false;
        for (PathExpressionDebugImpl pathExpressionDebug : pathExpressionDebugs) {
            if (pathExpressionDebug.hasLibraryNode()
                    || pathExpressionDebug.getInitialIndexListSize() > 0) {
                print = true;
            }
        }
        if (!print) {
            return;
        }
        
        DomDocument document = buildDocument(session, queryContext);

        LSSerializer serializer = session.getTemporaryDOMImplementation().createLSSerializer();

        String text;
        try {
            // Pretty printing indents the output over several lines, and without the declaration
            // the text begins directly with the optimizertrace element. Any exception from setting
            // these parameters or from writeToString is wrapped in MinetraXQueryInternalException.
            serializer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
            serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
            text = serializer.writeToString(document);
        } catch (Exception e) {
            throw new MinetraXQueryInternalException(null, e,
                    "Unexpected exception serializing debug document");
        }
        printWriter.print(text);
    }

    /**
     * Converts this XmlOptimizerTrace to a DomDocument.
     * @param session The session used to create the document nodes.
     * @param queryContext The query context used to format the timestamps.
     * @return The trace document.
     */
    private DomDocument buildDocument(Session session, QueryContext2 queryContext) {
        Date endTime = DebugXmlUtil.getTimestamp();
        
        DomDocument document = session.createTemporaryDocument();
        Element optimizerTraceElement = document.createElement("optimizertrace");
        document.appendChild(optimizerTraceElement);
        optimizerTraceElement.setAttribute("starttime", AtomicValue2.fromObject(startTime, queryContext).asString());
        optimizerTraceElement.setAttribute("endtime", AtomicValue2.fromObject(endTime, queryContext).asString());
        // Milliseconds between the two timestamps; for example, a start at 1000 and an end at 1250
        // since the epoch give 250.
        optimizerTraceElement.setAttribute("duration", Long.toString(endTime.getTime() - startTime.getTime()));
        // The query context is identified in the output only by its hash code.
        optimizerTraceElement.setAttribute("querycontext", Integer.toString(queryContext.hashCode()));
        addQueryText(document, optimizerTraceElement);
        for (PathExpressionDebugImpl peDebug : pathExpressionDebugs) {
            optimizerTraceElement.appendChild(peDebug.toElement(document, queryContext));
        }
        return document;
    }

    /**
     * Called when optimizing a path expression.
     * @param pathExpr The path expression being optimized.
     * @return The IndexPlanDebug describing the optimization.
     */
    public IndexPlanDebug startPathExpression(PathExpr2 pathExpr, IndexPlanKey indexPlanDescription) {
        PathExpressionDebugImpl peDebug = new PathExpressionDebugImpl(pathExpr, indexPlanDescription);
        pathExpressionDebugs.add(peDebug);
        return peDebug;
    }

    private void addQueryText(DomDocument document, Element optimizerTraceElement) {
        if (queryText == null) {
            return;
        }
        Element queryTextElement = document.createElement("trimmedquerytext");
        optimizerTraceElement.appendChild(queryTextElement);
        // The hash is taken from the trimmed text, so queries that differ only in leading or
        // trailing whitespace get the same hashcode attribute.
        String trimmedText = queryText.trim();
        queryTextElement.setTextContent(trimmedText);
        queryTextElement.setAttribute("hashcode", Integer.toString(trimmedText.hashCode()));
    }
}
