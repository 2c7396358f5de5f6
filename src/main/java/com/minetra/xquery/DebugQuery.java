package com.minetra.xquery;

import com.minetra.dom.DomDocument;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.kernel.Session;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryResultIf;

import java.io.PrintWriter;
import java.io.StringWriter;

/** This query collects query plan, index, path expression and optimizer debug output in string writers and records
 * them, together with the query, in the server's query monitor. */
public class DebugQuery extends ContextualXQuery {
    private StringWriter queryPlanWriter;
    private StringWriter indexDebugWriter;
    private StringWriter pathDebugWriter;
    private StringWriter optimizerDebugWriter;

    /** Construct a new debug query.*/
    protected DebugQuery(DomNode domNode, String queryText, MinetraXQueryPolicyIf policy) {
        super(domNode, queryText, policy);
        // Both constructors create the writers only after super has run, so the options are set on
        // an already initialised query.
        initDebugWriters();
    }

    /** Construct a new debug query for the specified session.*/
    protected DebugQuery(Session sess2, MinetraNodeIf contextNode, PreparedXQuery parent) {
        super(sess2, contextNode, parent);
        initDebugWriters();
    }

    /** Create the debug writers and register them in the settings of this query. */
    private void initDebugWriters() {
        this.queryPlanWriter = new StringWriter();
        this.indexDebugWriter = new StringWriter();
        this.pathDebugWriter = new StringWriter();
        this.optimizerDebugWriter = new StringWriter();

        // Each PrintWriter writes straight into its StringWriter, so debug output produced during
        // compilation and execution accumulates in these four buffers.
        setDebugStream(MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG, new PrintWriter(queryPlanWriter));
        setDebugStream(MinetraXQueryQueryIf.MINETRA_INDEX_DEBUG, new PrintWriter(indexDebugWriter));
        setDebugStream(MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG, new PrintWriter(pathDebugWriter));
        setDebugStream(MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG, new PrintWriter(optimizerDebugWriter));
    }

    @Override
    protected MinetraXQueryResultIf executeQuery(Session s, DomNode ref, DomDocument doc,
            boolean useImplicitContext) {
        // Store query with debug traces in monitor
        String userdb = s.getContext();
        // The monitor is given the StringWriter objects themselves rather than their current text,
        // and this happens before execution starts. Output written while the query runs ends up in
        // the same objects.
        s.getServer().getQueryMonitor().recordQuery(userdb, query.getQueryText(),
                this.queryPlanWriter, this.indexDebugWriter, this.pathDebugWriter,
                this.optimizerDebugWriter);
        MinetraXQueryResultIf r = super.executeQuery(s, ref, doc, useImplicitContext);
        if (r instanceof XQueryResult) {
            new MonitoredQueryResult((XQueryResult) r, s.getServer().getQueryMonitor(),
                    userdb);
        }
        return r;
    }
}
