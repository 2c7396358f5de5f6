/*
 * Static helpers that add debug XML under a given parent element. Each creates its elements from
 * the parent's owner document, appends them, and fills their text from the value's toString.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.PathSpec;
import com.minetra.core.index.IndexStatistics;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.Pnode;
import com.minetra.xquery.pathexpr.PathExprStep;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public final class DebugXmlUtil
{
    private DebugXmlUtil() {}

    /**
     * Wraps the path spec's string form in a single pispec child.
     */
    public static void appendPiSpec(Element parent, PathSpec piSpec)
    {
        Element piSpecElement = parent.getOwnerDocument().createElement("pispec"); //$NON-NLS-1$
        parent.appendChild(piSpecElement);
        piSpecElement.setTextContent(piSpec.toString());
    }

    /**
     * Builds index > declaration, plus optional userdescription and indexstatistics children, in
     * that order. The corrupt attribute appears only when the index reports corruption, never as
     * "false". The statistics object writes its own attributes onto the indexstatistics element.
     */
    public static void appendIndex(Element parent, MinetraIndexIf indexBase, IndexStatistics indexStatistics)
    {
        Element indexElement = parent.getOwnerDocument().createElement("index"); //$NON-NLS-1$
        parent.appendChild(indexElement);
        indexElement.setAttribute("name", indexBase.getName()); //$NON-NLS-1$
        if ( indexBase.isCorrupt() )
            indexElement.setAttribute("corrupt", "true");
        Element declarationElement = parent.getOwnerDocument().createElement("declaration"); //$NON-NLS-1$
        indexElement.appendChild(declarationElement);
        declarationElement.setTextContent(indexBase.toString());
        String userDescription = indexBase.getDescription();
        if ( userDescription != null )
        {
            Element userDescriptionElement = parent.getOwnerDocument().createElement("userdescription");
            indexElement.appendChild(userDescriptionElement);
            userDescriptionElement.setTextContent(userDescription);
        }
        if ( indexStatistics != null )
        {
            Element statisticsElement = parent.getOwnerDocument().createElement("indexstatistics"); //$NON-NLS-1$
            indexElement.appendChild(statisticsElement);
            indexStatistics.writeAttributes(statisticsElement);
        }
    }

    /**
     * Produces <elementName><cond>…</cond><node>…</node></elementName>. newElement is reused for
     * each child, while currentElement keeps the wrapper they are attached to.
     */
    public static void appendCondition(Element parent, AbstractPathStep node, PathExprStep cond, String elementName)
    {
        Element newElement = parent.getOwnerDocument().createElement(elementName);
        parent.appendChild(newElement);
        Element currentElement = newElement;
        newElement = parent.getOwnerDocument().createElement("cond");
        currentElement.appendChild(newElement);
        newElement.setTextContent(cond.toString());
        newElement = parent.getOwnerDocument().createElement("node");
        currentElement.appendChild(newElement);
        newElement.setTextContent(node.toString());
    }

    /**
     * The whole list goes into one text node through List.toString, for example "[a, b]", rather
     * than one element per condition.
     */
    public static void appendAllConditions(Element parent, List<Pnode> conds)
    {
        Element newElement = parent.getOwnerDocument().createElement("allconditions");
        parent.appendChild(newElement);
        newElement.setTextContent(conds.toString());
    }

    /**
     * PathExpressionDebugImpl uses this for its start and end times, and takes the difference in
     * milliseconds as the duration.
     */
    static Date getTimestamp()
    {
        return new Date(System.currentTimeMillis());
    }
}
