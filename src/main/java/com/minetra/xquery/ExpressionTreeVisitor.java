/*
 * Renders an expression tree as an XML query plan inside a caller-supplied DOM Document, rooted at
 * a queryplan element. accept creates one element per visited node and fills it with location,
 * statistics from the last run's static context and the node's own attributes, then recurses into
 * children. The currentElement field is a cursor that pushNode moves down and popNode moves back
 * up, so every push must be matched by a pop. Plan nodes with conditions, profiling wrappers, the
 * query root, path expressions and order-by clauses get special shapes. Without a context, no
 * timing or statistics are written.
 */
package com.minetra.xquery;

import com.minetra.core.MinetraVersion;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.xquery.context.StaticContext;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.flwor.OrderByExpr;
import com.minetra.xquery.pathexpr.IndexPlan;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.Inode;
import com.minetra.xquery.pathexpr.InodeCondition;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.PnodeRoot;
import com.minetra.xquery.profiling.PerformanceStatistic;
import com.minetra.xDB_10_5_11.ProfilingExpr;
import com.minetra.xquery.types.XQueryValue;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExpressionTreeVisitor implements ExpressionTreeVisitorIf, ExpressionTreeVisitorIf.AttributeTarget {
    private final Document document;
    private Element currentElement;
    /**
     * Static context of the last evaluation, or null; it supplies the statistics, the index plans
     * and the document filter.
     */
    private final StaticContext lastContext;

    public ExpressionTreeVisitor(XQueryContext lastContext, Document target, String queryText) {
        this.lastContext = lastContext==null?null:lastContext.getStaticContext();
        document = target;
        currentElement = document.createElement("queryplan");
        if (lastContext != null) {
            // start-time comes from the context's current time; end-time is the moment this
            // visitor is built, in UTC.
            addAttribute("start-time", XQueryValue.toValue(lastContext.getCurrentTime(null), null));
            addAttribute("end-time", XQueryValue.toValue(new GregorianCalendar(new SimpleTimeZone(0, "UTC")), null));
            addAttribute("xDB-version",MinetraVersion.getMinetraVersionNumber());
        }
        // The root is attached only after its attributes are set. popNode must never climb above
        // it, because its Document parent is not an Element and the cast would fail.
        document.appendChild(currentElement);
    }

    @Override
    public void accept(ExpressionTreeVisitable etv) {
        if (etv == null) return;
        // A plan node with a condition becomes a filter element holding the condition's value
        // count. Inside it go a child element with the node's own attributes and then the node's
        // subtree as siblings of that child. A node without a condition takes the generic path
        // below. Profiling wrappers emit no element, so their children attach directly to the
        // current element.
        if (etv instanceof InodeWithPlan) {
            InodeWithPlan node = (InodeWithPlan) etv;
            InodeCondition cond = node.getCond();
            if (cond != null) {
                pushNode("filter");
                PerformanceStatistic stats =  perfstats(cond);
                if (stats != null) {
                    addAttribute("values",stats.getValues());
                }
                pushNode(etv.getElementName());
                addImplicitAttributes(etv);
                ((ExpressionTreeVisitable)etv).addAttributes(this);
                popNode();
                node.traverseSubtree(this);
                popNode();
                return;
            }
        } else if (etv instanceof ProfilingExpr) {
            ((ExpressionTreeVisitable)etv).traverseSubtree(this);
            return;
        }
        pushNode(etv.getElementName());
        // The query root gets its text as CDATA and lists of functions, variables and modules
        // instead of location data. Its statistics come from the expression nested inside a
        // profiling root, not from the query object.
        if (etv instanceof XQueryQuery) {
            XQueryQuery query = (XQueryQuery) etv;
            pushNode("querytext");
            cdata(query.getQueryText());
            popNode();
            acceptExprList("functions", query.getFunctionList());
            acceptExprList("variables", query.getDeclaredVars());
            acceptExprList("modules", query.getImportedModules());
            Object filter= lastContext!=null?lastContext.getDocumentFilter():null;
            if(filter!=null && filter instanceof ExpressionTreeVisitable) accept((ExpressionTreeVisitable)filter);
            XQueryExpr rootExpr = ((XQueryQuery) etv).getRootExpr();
            if (rootExpr != null && rootExpr instanceof ProfilingExpr) {
                XQueryExpr expr = ((ProfilingExpr) rootExpr).getNestedExpr();
                PerformanceStatistic stats =  perfstats(expr);
                if (stats != null) {
                    stats.addAttributes(this);
                }
            }
        } else {
            addLocationInfo(etv);
            addImplicitAttributes(etv);
        }
        etv.addAttributes(this);
        etv.traverseSubtree(this);
        // These extra children are added after the node's own subtree, still inside its element.
        if (etv instanceof PathExpr) {
            pushNode("path");
            PnodeRoot root = ((PathExpr) etv).getRoot();
            addAttribute("path", root);
            accept(root.getExpr());
            popNode();
        } else if (etv instanceof OrderByExpr) {
            OrderByExpr oe = (OrderByExpr) etv;
            XQueryExpr[] orderSpecs = oe.getOrderSpecs();
            XQueryExpr[] orderFlagExprs = oe.getOrderFlagExprs();
            boolean[][] orderFlags = oe.getOrderFlags();
            pushNode("orderspecs");
            for (int i = 0; i < orderSpecs.length; i++) {
                pushNode("orderspec");
                // Each orderFlags row holds two booleans: index 0 selects ascending and index 1
                // selects empty-greatest. All three arrays are read in parallel with orderSpecs by
                // index.
                addAttribute("ascending", orderFlags[i][0] ? "ascending" : "descending");
                addAttribute("emptyGreatest", orderFlags[i][1] ? "greatest" : "least");
                XQueryExpr expr = orderSpecs[i];
                accept(expr);
                XQueryExpr orderFlag = orderFlagExprs[i];
                if (orderFlag != null) {
                    pushNode("ascendingIf");
                    accept(orderFlag);
                    popNode();
                }
                popNode();
            }
            popNode();
        }
        popNode();
    }

    /**
     * Statistics are keyed by the visited object itself, so the same instance that was evaluated
     * must be passed.
     */
    private PerformanceStatistic perfstats(Object identifier) {
        return lastContext!=null?lastContext.getPerformanceStatistic(identifier):null;
    }

    void acceptExprList(String name, Iterable<? extends ExpressionTreeVisitable> list) {
        pushNode(name);
        for (ExpressionTreeVisitable visitable : list) {
            accept(visitable);
        }
        popNode();
    }

    private void addImplicitAttributes(ExpressionTreeVisitable etv) {
        if (lastContext != null) {
            if (etv instanceof XQueryExpr) {
                XQueryExpr expr = (XQueryExpr) etv;
                PerformanceStatistic stats =  perfstats(expr);
                if (stats != null) {
                    stats.addAttributes(this);
                }
            } else if (etv instanceof Inode) {
                PerformanceStatistic stats =  perfstats(etv);
                if (stats != null) {
                    stats.addAttributes(this);
                }
            } else if (etv instanceof MinetraXQueryFilterIf) {
                PerformanceStatistic stats =  perfstats(etv);
                if (stats != null) {
                    stats.addAttributes(this);
                }
            }
            // Each index plan is listed with its library context path and binding node. The plan's
            // statistics and attributes land on the indexplan element, and its children are
            // traversed without an element of their own.
            if (etv instanceof PathExpr) {
                Iterator<Map.Entry<IndexPlanDescription, IndexPlan>> plans = lastContext.getAllPlansFor((PathExpr) etv).iterator();
                pushNode("indexplans");
                while (plans.hasNext()) {
                    Map.Entry<IndexPlanDescription, IndexPlan> plan = plans.next();
                    pushNode("indexplan");
                    MinetraLibraryChildIf context = plan.getKey().getContext();
                    addAttribute("context", context.getFullPath());
                    addAttribute("node", context.getSegment().getBindingNode());
                    Element optimizerDebugElement = plan.getKey().getOptimizerDebugElement();
                    IndexPlan indexPlan = plan.getValue();
                    if (indexPlan != null) {
                        addImplicitAttributes(indexPlan);
                        indexPlan.addAttributes(this);
                        indexPlan.traverseSubtree(this);
                    }
                    if (optimizerDebugElement != null) {
                        pushNode("optimizerdebug");
                        // importNode makes a deep copy owned by this document, because DOM does
                        // not allow appending a node that belongs to another document.
                        currentElement.appendChild(document.importNode(optimizerDebugElement, true));
                        popNode();
                    }
                    popNode();
                }
                popNode();
            }
        }
    }

    private void addLocationInfo(ExpressionTreeVisitable etv) {
        if (etv instanceof XQueryExpr) {
            ExprInfo info = ((XQueryExpr) etv).getInfo();
            addAttribute("location", info.getModuleURI() + ":" + info.getLineNumber() + ":" + info.getColumn());
        }
    }

    private void pushNode(String name) {
        // Elements carry no namespace, and the new element becomes the cursor.
        final Element newElement = document.createElementNS(null, name);
        currentElement.appendChild(newElement);
        currentElement = newElement;
    }

    private void popNode() {
        currentElement = (Element) currentElement.getParentNode();
    }

    @Override
    public void addAttribute(final String name, final Object value) {
        // Null values are skipped, and a repeated name overwrites the earlier value on the same
        // element.
        if (value != null) {
            currentElement.setAttributeNS(null, name, value.toString());
        }
    }

    private void cdata(final String queryText) {
        CDATASection cdata = document.createCDATASection(queryText);
        currentElement.appendChild(cdata);
    }
}
