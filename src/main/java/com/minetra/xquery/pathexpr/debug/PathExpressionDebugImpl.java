/*
 * Records the events of one path expression's index planning and renders them as a
 * "pathexpression" XML element. Setters and startStepDebug store state in fields as planning
 * proceeds, and finish stamps the end time. toElement then writes attributes, the expression, the
 * considered, matched and filtered-out indexes, the per-step nodes, the element lookup and the
 * plan trees. finish must run before toElement, because the duration reads endTime.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.ElementNameIndex;
import com.minetra.core.index.IndexListView;
import com.minetra.core.index.IndexStatistics;
import com.minetra.core.index.MinetraIndex;
import com.minetra.dom.DomDocument;
import com.minetra.dom.DomLibrary;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.util.interfaces.StringWriter;
import com.minetra.xDB_10_5_11.AtomicValue2;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.IndexMatch;
import com.minetra.xquery.pathexpr.IndexPlanKey;
import com.minetra.xquery.pathexpr.PathExpr2;
import com.minetra.xquery.pathexpr.PathStepNode;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class PathExpressionDebugImpl implements IndexPlanDebug
{
    private final PathExpr2 pathExpr;
    /**
     * Head of a chain of matches that is walked through getPrev; the chain itself holds the
     * earlier matches.
     */
    private IndexMatch indexMatch;
    /**
     * Filled only while toElement runs, by appendConsideredIndexes; appendIndexMatches then
     * subtracts the matched indexes from it.
     */
    private final Set<MinetraIndexIf> consideredIndexes = new HashSet<MinetraIndexIf>();
    private IndexListView indexList;
    private PlanTreeDebug planTree;
    private ElementNameIndexSearchDebug elementLookup;
    private final IndexPlanKey indexPlan;
    /**
     * Steps that were given a name index are kept apart from the rest so they are written first in
     * the output.
     */
    private final List<PlanOrLookupNodeDebugImpl> nameIndexNodes = new ArrayList<PlanOrLookupNodeDebugImpl>();
    private final List<PlanOrLookupNodeDebugImpl> otherNodes = new ArrayList<PlanOrLookupNodeDebugImpl>();
    private final Date startTime;
    private Date endTime;
    private String nodeName;
    /**
     * Taken from setIndexCount as given, independent of how many entries indexList actually holds.
     */
    private int initialIndexListSize;
    private boolean topLevel;
    /**
     * Non-null only when the last top passed in was a DomLibrary; it controls the fullpath and
     * bindingnode attributes and the librarynode flag.
     */
    private DomLibrary libraryNode;

    PathExpressionDebugImpl(PathExpr2 pathExpr, IndexPlanKey indexPlanDescription)
    {
        this.pathExpr = pathExpr;
        indexPlan = indexPlanDescription;
        startTime = DebugXmlUtil.getTimestamp();
    }

    boolean hasLibraryNode()
    {
        return libraryNode != null;
    }

    int getInitialIndexListSize()
    {
        return initialIndexListSize;
    }

    @Override
    public void setTop(XQueryValue top)
    {
        // A later top that is not a DomLibrary updates nodeName but leaves a previously stored
        // libraryNode in place.
        nodeName = top.toDebugString();
        if ( top instanceof DomLibrary )
        {
            libraryNode = ( DomLibrary ) top;
        }
    }

    @Override
    public void addIndexMatch(IndexMatch indexMatchParam)
    {
        indexMatch = indexMatchParam;
    }

    @Override
    public void setTopLevel(boolean topLevelParam)
    {
        topLevel = topLevelParam;
    }

    @Override
    public void setIndexCount(int size)
    {
        initialIndexListSize = size;
    }

    @Override
    public void setIndexList(IndexListView indexlistParam)
    {
        indexList = indexlistParam;
    }

    @Override
    public void setPlans(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan, PathStepNode walkRoot)
    {
        // Only the most recent plans are kept; each call replaces the previous PlanTreeDebug.
        planTree = new PlanTreeDebug(initialIndexPlan, optimizedIndexPlan, walkRoot);
    }

    @Override
    public void addElementIndex(QName elementName, boolean applies, ElementNameIndex nameIndex)
    {
        // Only the last element-name lookup is kept and written.
        elementLookup = new ElementNameIndexSearchDebug(elementName, applies, nameIndex);
    }

    @Override
    public PlanOrLookupNodeDebug startStepDebug(IndexMatch indexMatch, IndexMatch oldMatch, PathStepNode step, ElementNameIndex nameIndex)
    {
        // The caller fills the returned object during the step; keeping it in a list is what makes
        // it appear in toElement's output.
        PlanOrLookupNodeDebugImpl polnDebug = new PlanOrLookupNodeDebugImpl(indexMatch, oldMatch, step, nameIndex);
        if ( nameIndex != null )
            nameIndexNodes.add(polnDebug);
        else
            otherNodes.add(polnDebug);
        return polnDebug;
    }

    @Override
    public void finish()
    {
        endTime = DebugXmlUtil.getTimestamp();
    }

    Element toElement(DomDocument document, QueryContext2 queryContext)
    {
        final Element pathExpressionElement = document.createElement("pathexpression"); //$NON-NLS-1$
        pathExpressionElement.setAttribute("starttime", AtomicValue2.fromObject(startTime, queryContext).asString()); //$NON-NLS-1$
        pathExpressionElement.setAttribute("endtime", AtomicValue2.fromObject(endTime, queryContext).asString()); //$NON-NLS-1$
        // Milliseconds between construction and finish, for example start 1000 and end 1250 give
        // "250".
        pathExpressionElement.setAttribute("duration", Long.toString(endTime.getTime() - startTime.getTime())); //$NON-NLS-1$
        pathExpressionElement.setAttribute("pathexpressionhashcode", Integer.toString(pathExpr.hashCode())); //$NON-NLS-1$
        pathExpressionElement.setAttribute("node", nodeName); //$NON-NLS-1$
        if ( libraryNode != null )
        {
            pathExpressionElement.setAttribute("fullpath", libraryNode.getFullPath()); //$NON-NLS-1$
            pathExpressionElement.setAttribute("bindingnode", libraryNode.getSegment().getBindingNode()); //$NON-NLS-1$
        }
        pathExpressionElement.setAttribute("initialindexlistsize", Integer.toString(initialIndexListSize)); //$NON-NLS-1$
        pathExpressionElement.setAttribute("toplevel", Boolean.toString(topLevel)); //$NON-NLS-1$
        pathExpressionElement.setAttribute("librarynode", Boolean.toString(libraryNode != null)); //$NON-NLS-1$
        pathExpressionElement.setAttribute("exprinfo", pathExpr.getExprInfo().toString()); //$NON-NLS-1$
        final Element pathElement = document.createElement("path"); //$NON-NLS-1$
        pathExpressionElement.appendChild(pathElement);
        pathElement.setTextContent(pathExpr.getRoot().toString());
        // This must run before appendIndexMatches, because it fills consideredIndexes, from which
        // the filtered-out set is computed.
        appendConsideredIndexes(document, pathExpressionElement);
        appendIndexMatches(document, pathExpressionElement);
        for ( PlanOrLookupNodeDebugImpl polnDebug : nameIndexNodes )
            pathExpressionElement.appendChild(polnDebug.toElement(document));
        for ( PlanOrLookupNodeDebugImpl polnDebug : otherNodes )
            pathExpressionElement.appendChild(polnDebug.toElement(document));
        if ( elementLookup != null )
            pathExpressionElement.appendChild(elementLookup.toElement(document));
        if ( planTree != null )
            pathExpressionElement.appendChild(planTree.toElement(document));
        // The plan key receives the element only after every child has been appended.
        indexPlan.setOptimizerDebugElement(pathExpressionElement);
        return pathExpressionElement;
    }
    
    /**
     * Writes initialindexmatches with includedindexes, listing the chain from newest to oldest,
     * and filteredoutindexes, holding the considered indexes that no match used. For example,
     * considered {A, B, C} with chain C→A gives included C, A and filtered-out B.
     */
    private void appendIndexMatches(DomDocument document, Element currentElement)
    {
        Set<MinetraIndexIf> filteredOutIndexes = new HashSet<MinetraIndexIf>(consideredIndexes);
        Element newElement = document.createElement("initialindexmatches"); //$NON-NLS-1$
        currentElement.appendChild(newElement);
        currentElement = newElement;
        newElement = document.createElement("includedindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        for ( IndexMatch imWalker2 = indexMatch; imWalker2 != null; imWalker2 = imWalker2.getPrev() )
        {
            currentElement.appendChild(imWalker2.toDomElement(document, "indexmatch")); //$NON-NLS-1$
            filteredOutIndexes.remove(imWalker2.getIndex());
        }
        // Moving back up to initialindexmatches makes filteredoutindexes a sibling of
        // includedindexes rather than a child of it.
        currentElement = ( Element ) currentElement.getParentNode();
        newElement = document.createElement("filteredoutindexes");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // HashSet iteration order, so the filtered-out entries are not in index-list order.
        for ( MinetraIndexIf index: filteredOutIndexes )
        {
            newElement = document.createElement("filteredoutindex");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            currentElement.setAttribute("name", index.getName());
            // Moving back to filteredoutindexes after each entry keeps every filteredoutindex a
            // sibling of the others.
            currentElement = ( Element ) currentElement.getParentNode();
        }
    }

    /**
     * Writes the printed expression tree, then initialconsideredindexes with one index element per
     * entry of indexList, recording each entry in consideredIndexes. Last comes ignoredindexes,
     * built from the names the path expression ignores.
     */
    private void appendConsideredIndexes(DomDocument document, Element currentElement)
    {
        StringWriter tmpWriter = new StringWriter();
        PrintWriter tmpPrintWriter = new PrintWriter(tmpWriter);
        pathExpr.getRoot().printTree(tmpPrintWriter, false);
        // Flushes so the buffered tree text reaches tmpWriter before it is read.
        tmpPrintWriter.flush();
        Element expressionElement = document.createElement("expression");
        currentElement.appendChild(expressionElement);
        expressionElement.setTextContent(tmpWriter.toString());

        Element newElement = document.createElement("initialconsideredindexes"); //$NON-NLS-1$
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // With no index list the element stays empty and consideredIndexes stays empty, so
        // filteredoutindexes will be empty too.
        if ( indexList != null )
        {
            Iterator<? extends MinetraIndexIf> indexItr = indexList.entryIterator();
            while( indexItr.hasNext() )
            {
                MinetraIndexIf indexBase = indexItr.next();
                // Only MinetraIndex instances have statistics; other implementations are written
                // without them.
                IndexStatistics statistics = indexBase instanceof MinetraIndex ? ((MinetraIndex)indexBase).getIndexView() : null;
                DebugXmlUtil.appendIndex(currentElement, indexBase, statistics);
                consideredIndexes.add(indexBase);
            }
        }
        // Back to pathexpression, so ignoredindexes becomes a sibling of initialconsideredindexes.
        currentElement = ( Element ) currentElement.getParentNode();
        Set<String> ignoredIndexes = pathExpr.getIgnoredIndexes();
        // The ignoredindexes element is omitted entirely when no names are ignored.
        if ( !ignoredIndexes.isEmpty() )
        {
            newElement = document.createElement("ignoredindexes"); //$NON-NLS-1$
            currentElement.appendChild(newElement);
            currentElement = newElement;
            for ( String ignoredIndex: ignoredIndexes )
            {
                newElement = document.createElement("ignoredindex"); //$NON-NLS-1$
                currentElement.appendChild(newElement);
                newElement.setAttribute("name", ignoredIndex);
            }
        }

    }

}
