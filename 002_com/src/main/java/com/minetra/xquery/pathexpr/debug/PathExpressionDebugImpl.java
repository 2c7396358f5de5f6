/*
 * Collects what the path expression optimizer reports while it analyses one PathExpr and turns it
 * into a "pathexpression" XML element. Callers record inputs through the addDebugFor* setters and
 * getPlanOrLookupNodeDebug, then call setEndTime, and only then emitXMLFragment, which needs
 * endTime. Inside emitXMLFragment, emitXMLForTopLevelDebug fills allIndexes from the index list,
 * and emitXMLForIntialIndexMatch then reads that set. The finished element is returned and also
 * handed to the IndexPlanDescription.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.MinetraElementNameIndex;
import com.minetra.core.index.MinetraIndex;
import com.minetra.core.index.MinetraIndexBase;
import com.minetra.core.index.MinetraIndexList;
import com.minetra.core.index.MinetraIndexStatistics;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xquery.context.XQueryContext;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.IndexPlanDescription;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PathExpr;
import com.minetra.xquery.pathexpr.PnodePath;
import com.minetra.xquery.types.XQueryValue;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class PathExpressionDebugImpl
    implements PathExpressionDebug
{
    private final PathExpr pathExpr;
    /**
     * Head of a chain of matches linked through getPrev. The emitter walks it from this entry
     * backwards.
     */
    private IndexMatch initialIndexMatch;
    /**
     * Left empty until emitXMLForTopLevelDebug adds each index from indexlist. It is a set, so
     * running the emit twice adds no duplicates.
     */
    private final Set<MinetraIndexBase> allIndexes = new HashSet<MinetraIndexBase>();
    private MinetraIndexList indexlist;
    private SelectedIndexPlanDebug sipd;
    private ElementNameIndexSearchDebug enisDebug;
    private final IndexPlanDescription indexPlanDescription;
    /**
     * Child debug objects, kept in creation order. They are emitted before elementNamePOLNDebugs.
     */
    private final List<PlanOrLookupNodeDebugImpl> regularPOLNDebugs = new ArrayList<PlanOrLookupNodeDebugImpl>();
    private final List<PlanOrLookupNodeDebugImpl> elementNamePOLNDebugs = new ArrayList<PlanOrLookupNodeDebugImpl>();

    private final Date     startTime;
    private       Date     endTime;
    private       String   node;
    private       int      initialindexlistsize;
    private       boolean  topLevel;
    /**
     * Non-null only when the top value was a DomLibrary. It also drives the fullpath, bindingnode
     * and librarynode attributes.
     */
    private       DomLibrary libraryNode;

    PathExpressionDebugImpl(PathExpr pathExpr, IndexPlanDescription indexPlanDescription)
    {
        this.pathExpr                   = pathExpr;
        this.indexPlanDescription       = indexPlanDescription; 
        this.startTime                  = XMLDebugHelper.getTimestamp();
    }

    boolean isLibraryNode()
    {
        return libraryNode != null;
    }
    
    int getInitalIndexListSize()
    {
        return this.initialindexlistsize;
    }

    public void addDebugForTopParameter(XQueryValueIf top)
    {
        node           = top.debugString();
        // libraryNode is set only for a DomLibrary top, so a later non-library top leaves an
        // earlier one in place.
        if (top instanceof DomLibrary) this.libraryNode = (DomLibrary)top;
    }

    public void addDebugForInitialIndexMatch(IndexMatch indexMatch)
    {
        this.initialIndexMatch = indexMatch;
    }

    public void addDebugForTopLevelParameter(boolean topLevel)
    {
        this.topLevel = topLevel;
    }

    public void addDebugForInitialIndexListSize(int initialindexlistsize)
    {
        this.initialindexlistsize = initialindexlistsize;
    }

    public void addDebugForIndexList(MinetraIndexList indexlist)
    {
        this.indexlist = indexlist;
    }

    public void addDebugForSelectedPlan(InodeWithPlan initialIndexPlan, InodeWithPlan optimizedIndexPlan, PnodePath walkRoot)
    {
        sipd = new SelectedIndexPlanDebug(initialIndexPlan, optimizedIndexPlan, walkRoot);
    }

    public void addDebugForElementNameIndexSearch(QName nodenameTest, boolean usable, MinetraElementNameIndex nameindex)
    {
        enisDebug = new ElementNameIndexSearchDebug(nodenameTest, usable, nameindex);
    }

    public PlanOrLookupNodeDebug getPlanOrLookupNodeDebug(
            IndexMatch newMatch,
            IndexMatch indexMatch,
            PnodePath  pnodePath,
            MinetraElementNameIndex nameindex)
    {
        // The same object is stored and returned, so whatever the caller records on it later shows
        // in the emitted XML. Entries with a non-null name index go to regularPOLNDebugs; the rest
        // go to elementNamePOLNDebugs.
        PlanOrLookupNodeDebugImpl pd = new PlanOrLookupNodeDebugImpl(newMatch, indexMatch, pnodePath, nameindex);
        if (nameindex != null)
            regularPOLNDebugs.add(pd);
        else
            elementNamePOLNDebugs.add(pd);

        return pd;
    }

    public void setEndTime()
    {
        endTime = XMLDebugHelper.getTimestamp();
    }

    /**
     * Creates the XML fragment describing this path expression analysis.
     */
    Element emitXMLFragment(DomDocument document, XQueryContext queryContext)
    {
        Element pathExpressionElement = document.createElement("pathexpression");

        pathExpressionElement.setAttribute("starttime", XQueryValue.toValue(startTime, queryContext).asString());
        pathExpressionElement.setAttribute("endtime", XQueryValue.toValue(endTime, queryContext).asString());
        // Duration in milliseconds, as start and end differ. For example, 1000 and 1250 give
        // "250". endTime is dereferenced here, so setEndTime must have been called first.
        pathExpressionElement.setAttribute("duration", Long.toString(endTime.getTime() - startTime.getTime()));
        pathExpressionElement.setAttribute("pathexpressionhashcode", Integer.toString(pathExpr.hashCode()));
        pathExpressionElement.setAttribute("node", this.node);
        // fullpath and bindingnode are written only for library nodes. Other nodes get just
        // librarynode="false".
        if (this.libraryNode != null)
        {
            pathExpressionElement.setAttribute("fullpath", this.libraryNode.getFullPath());
            pathExpressionElement.setAttribute("bindingnode", this.libraryNode.getSegment().getBindingNode());
        }
        pathExpressionElement.setAttribute("initialindexlistsize", Integer.toString(this.initialindexlistsize));
        pathExpressionElement.setAttribute("toplevel", Boolean.toString(this.topLevel));
        pathExpressionElement.setAttribute("librarynode", Boolean.toString(libraryNode != null));
        pathExpressionElement.setAttribute("exprinfo", pathExpr.getInfo().toString());
        Element pathElement = document.createElement("path");
        pathExpressionElement.appendChild(pathElement);
        pathElement.setTextContent(pathExpr.getRoot().toString()); 
        
        // This order is required: the top-level pass fills allIndexes, which the initial-match
        // pass subtracts from to find the filtered-out indexes.
        emitXMLForTopLevelDebug(document, pathExpressionElement);
        emitXMLForIntialIndexMatch(document, pathExpressionElement);

        for (PlanOrLookupNodeDebugImpl polnDebug: regularPOLNDebugs)
        {
            pathExpressionElement.appendChild(polnDebug.emitXMLFragment(document));
        }
        
        for (PlanOrLookupNodeDebugImpl polnDebug: elementNamePOLNDebugs)
        {
            pathExpressionElement.appendChild(polnDebug.emitXMLFragment(document));
        }

        if (enisDebug != null)
        {
            pathExpressionElement.appendChild(enisDebug.emitXMLFragment(document));
        }
        
        if (sipd != null)
        {
            pathExpressionElement.appendChild(sipd.emitXMLFragment(document));
        }

        // The element is passed on before it is returned, so the IndexPlanDescription holds the
        // same node the caller gets.
        this.indexPlanDescription.setOptimizerDebugElement(pathExpressionElement);
        return pathExpressionElement;
    }

    private void emitXMLForIntialIndexMatch(DomDocument document, Element currentElement)
    {
        // Starts from a copy of every considered index, so removing matched ones leaves allIndexes
        // intact. If indexlist was never set, this copy is empty and no filteredoutindex entries
        // appear.
        Set<MinetraIndexBase>       filteredOutIndexes = new HashSet<MinetraIndexBase>(this.allIndexes);
        Element newElement = document.createElement("initialindexmatches");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        newElement = document.createElement("includedindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // Walks from the newest match back through getPrev, so entries appear newest first. With
        // indexes {A, B, C} and a chain C then A, only B stays filtered out. A null
        // initialIndexMatch leaves includedindexes empty.
        for (IndexMatch imWalker2 = this.initialIndexMatch; imWalker2 != null; imWalker2 = imWalker2.getPrev())
        {
            currentElement.appendChild(imWalker2.getXMLElement(document, "indexmatch"));
            filteredOutIndexes.remove(imWalker2.getIndex());
        }

        // Steps back up to "initialindexmatches", so "filteredoutindexes" becomes a sibling of
        // "includedindexes".
        currentElement = (Element)currentElement.getParentNode();
        newElement = document.createElement("filteredoutindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;

        for (MinetraIndexBase index: filteredOutIndexes)
        {
            newElement = document.createElement("filteredoutindex");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("name", index.getName());
            // Returns to "filteredoutindexes" after each entry, so every filteredoutindex is a
            // sibling rather than nested.
            currentElement = (Element)currentElement.getParentNode();
        }
    }

    private void emitXMLForTopLevelDebug(DomDocument document, Element currentElement)
    {
        final StringWriter  tmpWriter = new StringWriter();
        final PrintWriter   tmpPrintWriter = new PrintWriter(tmpWriter);
        // The path is printed into an in-memory writer. The flush that follows makes sure all
        // printed text has reached tmpWriter before its contents are read.
        this.pathExpr.getRoot().printPath(tmpPrintWriter, false);
        tmpPrintWriter.flush();

        Element expressionElement = document.createElement("expression");
        currentElement.appendChild(expressionElement);
        expressionElement.setTextContent(tmpWriter.toString());

        Element newElement = document.createElement("initialconsideredindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // Without an index list, "initialconsideredindexes" stays empty and allIndexes gets
        // nothing.
        if (this.indexlist != null)
        {
            final Iterator<MinetraIndexBase>      indexItr = this.indexlist.entryIterator(); 
            while (indexItr.hasNext())
            {
                final MinetraIndexBase                indexBase = indexItr.next();
                // Statistics come only from MinetraIndex instances; other index kinds pass null.
                final MinetraIndexStatistics          statistics = indexBase instanceof MinetraIndex ?
                        ((MinetraIndex)indexBase).getUnpopulatedIndexStatistics() : null;
                
                XMLDebugHelper.emitIndexElement(currentElement, indexBase, statistics);
                // Recording each index here is what lets emitXMLForIntialIndexMatch work out which
                // indexes were filtered out.
                this.allIndexes.add(indexBase);
            }
        }

        // Back at the "pathexpression" element, so "ignoredindexes" is added beside
        // "initialconsideredindexes".
        currentElement = (Element)currentElement.getParentNode();

        final Set<String>       ignoredIndexes = pathExpr.getIgnoredIndexSet();
        // The ignored set is dereferenced, so getIgnoredIndexSet must not return null. An empty
        // set produces no "ignoredindexes" element at all.
        if (! ignoredIndexes.isEmpty())
        {
            newElement = document.createElement("ignoredindexes");
            currentElement.appendChild(newElement);
            currentElement = newElement;

            for (String ignoredIndex: ignoredIndexes)
            {
                newElement = document.createElement("ignoredindex");
                currentElement.appendChild(newElement);
                newElement.setAttribute("name", ignoredIndex);
            }
        }
    }
}
