/*
 * Serializes a query plan as a tree of DOM elements, acting both as the visitor that walks
 * PlanVisitable nodes and as the sink that receives their attributes. A cursor element moves down
 * in openElement and back up in closeElement, so every open must be matched by a close or later
 * output lands under the wrong parent. When a last context is supplied, performance statistics and
 * index plans from its static context are interleaved with the structure. Without one, only
 * structure, locations and attributes are written. Filtered path steps, profiling wrappers,
 * compiled queries, path expressions and order-by expressions each get a special layout.
 */
package com.minetra.xquery;

import com.minetra.core.MinetraVersion;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xDB_10_5_11.ProfilingExpr;
import com.minetra.xDB_10_5_11.OrderByExpr;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.FilterStep;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.IndexPlanStep;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.PathExprStep;
import com.minetra.xquery.pathexpr.RootPathStep;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * PlanVisitor that can be used to write all optimization information to a DOM document
 */
public class QueryPlanWriter implements PlanVisitor, PlanVisitor.AttributeSink
{
    private final Document document;
    /**
     * Cursor: the parent for new elements and the target of setAttribute; it starts at the
     * queryplan root.
     */
    private Element currentElement;
    /**
     * Null when no context was given; every statistics lookup then yields null, and no index plans
     * are written.
     */
    private final QueryContext staticContext;


    /** Create a new query plan writer.
     * <p/>
     * Upon creation a new toplevel queryplan element is added to the target document.
     *
     *
     * @param lastContext Last context. If <code>null</code> then no statistics are written.
     * @param target      Document to write the plan to
     * @param queryText   unused
     */
    public QueryPlanWriter(QueryContext2 lastContext, Document target, String queryText)
    {
        this.staticContext = lastContext == null ? null : lastContext.getStaticContext();
        this.document = target;

        // The root is created first so the following setAttribute calls land on it, and it is
        // appended to the document afterwards.
        currentElement = document.createElement("queryplan");
        if (lastContext != null)
        {
            setAttribute("start-time", AtomicValue2.fromObject(lastContext.getCurrentTime(null), null));
            // The end time is the moment the writer is constructed, taken from a calendar in a
            // zero-offset time zone.
            setAttribute("end-time", AtomicValue2.fromObject(new GregorianCalendar(new SimpleTimeZone(0, "UTC")), null));
            setAttribute("xDB-version", MinetraVersion.getMinetraVersionNumber());
        }
        document.appendChild(currentElement);
    }

    @Override
    public void visit(PlanVisitable etv)
    {
        // Null nodes are skipped, which lets callers pass optional parts such as an absent child.
        if (etv == null)
            return;

        if (etv instanceof AbstractPathStep)
        {
            AbstractPathStep node = (AbstractPathStep) etv;
            FilterStep cond = node.getCondition();
            // A step with a condition gets a filter element holding the value count, then its own
            // element with statistics and attributes. That element is closed before the children
            // are visited, so the children become its siblings inside the filter; no location is
            // written for such steps.
            if (cond != null)
            {
                openElement("filter");
                PerformanceStatistic stats = getStats(cond);
                if (stats != null)
                {
                    setAttribute("values", Long.valueOf(stats.getValues()));
                }
                openElement(etv.getElementName());
                writeStatsAndPlans(etv);
                etv.visitAttributes(this);
                closeElement();
                // children are written inside the <filter> element
                node.visitChildren(this);
                closeElement();
                return;
            }
        }
        else if (etv instanceof ProfilingExpr)
        {
            // A ProfilingExpr writes no element of its own, only its children.
            etv.visitChildren(this);
            return;
        }

        // Every other node gets one element named by getElementName, which stays open through its
        // attributes, children and extra sections until the final closeElement.
        openElement(etv.getElementName());
        if (etv instanceof CompiledQuery)
        {
            CompiledQuery query = (CompiledQuery) etv;
            openElement("querytext");
            writeCdata(query.getQueryText());
            closeElement();
            // Functions, variables and modules are each wrapped in a container element; visitList
            // iterates them, so these lists must not be null.
            visitList("functions", query.getFunctionList());
            visitList("variables", query.getDeclaredVariables());
            visitList("modules", query.getImportedModules());
            
            // The document filter is written only when a static context exists and the filter is
            // itself plan-visitable.
            Object filter = staticContext != null ? staticContext.getDocumentFilter() : null;
            if (filter != null && filter instanceof PlanVisitable)
            {
                visit((PlanVisitable) filter);
            }
            XQueryExpr rootExpr = ((CompiledQuery) etv).getExpr();
            // When the root expression is a ProfilingExpr, statistics are looked up by its nested
            // expression and written onto the querytext's parent element.
            if (rootExpr != null && rootExpr instanceof ProfilingExpr)
            {
                XQueryExpr expr = ((ProfilingExpr) rootExpr).getNestedExpr();
                PerformanceStatistic stats = getStats(expr);
                if (stats != null)
                {
                    stats.writeTo(this);
                }
            }
        }
        else
        {
            // Nodes other than compiled queries get their source location, then statistics and
            // index plans, before their own attributes.
            writeLocation(etv);
            writeStatsAndPlans(etv);
        }
        etv.visitAttributes(this);
        etv.visitChildren(this);
        // For a path expression, the root step's toString goes into a path attribute, and the step
        // chain is visited starting from the root's child.
        if (etv instanceof PathExpr2)
        {
            openElement("path");
            RootPathStep root = ((PathExpr2) etv).getRoot();
            setAttribute("path", root);
            visit(root.getChild());
            closeElement();
        }
        else if (etv instanceof OrderByExpr)
        {
            OrderByExpr oe = (OrderByExpr) etv;
            XQueryExpr[] orderSpecs = oe.getOrderSpecs();
            XQueryExpr[] orderFlagExprs = oe.getOrderFlagExprs();
            boolean[][] orderFlags = oe.getOrderFlags();
            openElement("orderspecs");
            // The three arrays are indexed in parallel, so orderFlagExprs and orderFlags must be
            // at least as long as orderSpecs, and each orderFlags row needs two entries.
            for (int i = 0; i < orderSpecs.length; i++)
            {
                openElement("orderspec");
                // Flag 0 chooses ascending or descending, and flag 1 chooses whether empty keys
                // sort greatest or least.
                setAttribute("ascending", orderFlags[i][0] ? "ascending" : "descending");
                setAttribute("emptyGreatest", orderFlags[i][1] ? "greatest" : "least");
                XQueryExpr expr = orderSpecs[i];
                visit(expr);
                XQueryExpr orderFlag = orderFlagExprs[i];
                // The ascendingIf element appears only when this spec has a flag expression.
                if (orderFlag != null)
                {
                    openElement("ascendingIf");
                    visit(orderFlag);
                    closeElement();
                }
                closeElement();
            }
            closeElement();
        }


        closeElement();
    }

    private PerformanceStatistic getStats(Object identifier)
    {
        // Statistics are keyed by the expression, step or filter object passed in.
        return staticContext != null ? staticContext.getStatistics(identifier) : null;
    }

    /**
     * Wraps the visited items in one named container element, which is written even when the list
     * is empty.
     */
    void visitList(String name, Iterable<? extends PlanVisitable> list)
    {
        openElement(name);
        for (PlanVisitable visitable : list)
        {
            visit(visitable);
        }
        closeElement();
    }

    private void writeStatsAndPlans(PlanVisitable etv)
    {
        // Without a static context this method writes nothing, not even index plans.
        if (staticContext != null)
        {
            if (etv instanceof XQueryExpr)
            {
                XQueryExpr expr = (XQueryExpr) etv;
                PerformanceStatistic stats = getStats(expr);
                if (stats != null)
                {
                    stats.writeTo(this);
                }
            }
            else if (etv instanceof PathExprStep)
            {
                PerformanceStatistic stats = getStats(etv);
                if (stats != null)
                {
                    stats.writeTo(this);
                }
            }
            else if (etv instanceof MinetraXQueryFilterIf)
            {
                PerformanceStatistic stats = getStats(etv);
                if (stats != null)
                {
                    stats.writeTo(this);
                }
            }
            // Index plans are written independently of the statistics branch above, so a path
            // expression gets both.
            if (etv instanceof PathExpr2)
            {
                Iterator<Map.Entry<IndexPlanKey, IndexPlanStep>> plans = staticContext.getIndexPlans((PathExpr2) etv).iterator();
                openElement("indexplans");
                while (plans.hasNext())
                {
                    Map.Entry<IndexPlanKey, IndexPlanStep> plan = plans.next();
                    openElement("indexplan");
                    // Each plan records the full path and binding node of its key's top value, so
                    // getTopValue and getSegment must be non-null here.
                    MinetraLibraryChildIf context = plan.getKey().getTopValue();
                    setAttribute("context", context.getFullPath());
                    setAttribute("node", context.getSegment().getBindingNode());
                    Element optimizerDebugElement = plan.getKey().getOptimizerDebugElement();
                    IndexPlanStep indexPlan = plan.getValue();
                    if (indexPlan != null)
                    {
                        // The plan step opens no element of its own: its statistics, attributes
                        // and children are written into the indexplan element.
                        writeStatsAndPlans(indexPlan);
                        indexPlan.visitAttributes(this);
                        indexPlan.visitChildren(this);
                    }
                    if (optimizerDebugElement != null)
                    {
                        openElement("optimizerdebug");
                        // importNode deep-copies the debug element so it can be appended even when
                        // it belongs to another Document.
                        currentElement.appendChild(document.importNode(optimizerDebugElement, true));
                        closeElement();
                    }

                    closeElement();
                }
                closeElement();
            }
        }
    }

    private void writeLocation(PlanVisitable etv)
    {
        if (etv instanceof XQueryExpr)
        {
            ExprInfo info = ((XQueryExpr) etv).getExprInfo();
            // Location is formatted as module URI, line and column joined by colons.
            setAttribute("location", info.getModuleURI() + ":" + info.getLineNumber() + ":" + info.getColumn());
        }
    }

    private void openElement(String name)
    {
        // Elements are created without a namespace, matching the null namespace used in
        // setAttribute.
        final Element newElement = document.createElementNS(null, name);
        currentElement.appendChild(newElement);
        currentElement = newElement;
    }

    private void closeElement()
    {
        // Must not be called more often than openElement, since closing the root would move the
        // cursor to the Document node and fail the cast.
        currentElement = (Element) currentElement.getParentNode();
    }

    @Override
    public void setAttribute(String name, Object value)
    {
        // Null values produce no attribute at all; all other values are written through toString.
        if (value != null)
        {
            currentElement.setAttributeNS(null, name, value.toString());
        }
    }

    private void writeCdata(String queryText)
    {
        // The query text is stored as CDATA so markup characters in it need no escaping.
        CDATASection cdata = document.createCDATASection(queryText);
        currentElement.appendChild(cdata);
    }

}
