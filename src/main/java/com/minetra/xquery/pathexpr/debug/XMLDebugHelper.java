/*
 * Stateless static helpers that append debug elements to a given parent element. New nodes are
 * always created through the parent's owner document, so that document must be non-null. Most
 * values are written as text or attributes from the objects' toString or getter results. An index
 * becomes an index element whose optional parts appear only when data exists: the corrupt flag,
 * the user description, and populated statistics. Conditions become either a named element holding
 * cond and node children, or a single allconditions element.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.core.index.PISpec;
import com.minetra.core.index.BaseIndex2;
import com.minetra.core.index.MinetraIndexStatistics;
import com.minetra.xquery.pathexpr.Inode;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.Pnode;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Helper methods to construct XML debug output
 */
public final class XMLDebugHelper {
 
    // private constructor
    private XMLDebugHelper() {

    }
    
    /**
     * Adds exactly one pispec child whose text is the spec's toString.
     */
    public static void emitPISpecElement(Element parent, PISpec piSpec) {
        Element ie;
        ie = parent.getOwnerDocument().createElement("pispec");  //<pispec>
        parent.appendChild(ie);
        ie.setTextContent(piSpec.toString());
    }

    /** <index name="yyy"><declaration/><userdescription/><indexstatistics></index>*/
    public static void emitIndexElement(Element parent, BaseIndex2 indexBase,MinetraIndexStatistics indexStatistics) {
        Element ie;
        Element e;
        ie = parent.getOwnerDocument().createElement("index");    // <index>
        parent.appendChild(ie);
        ie.setAttribute("name",indexBase.getName());
        // The corrupt attribute is added only for corrupt indexes; it is never written as "false".
        if (indexBase.isCorrupt() ) {
            ie.setAttribute("corrupt","true");
        }
        e = parent.getOwnerDocument().createElement("declaration");  // <declaration>
        ie.appendChild(e);
        e.setTextContent(indexBase.toString());

        String userDescription;
        // A null description leaves out the userdescription element entirely.
        if ((userDescription = indexBase.getDescription()) != null) { // <userdescription>
            e = parent.getOwnerDocument().createElement("userdescription");
            ie.appendChild(e);
            e.setTextContent(userDescription);
        }
        // Statistics are omitted when absent or not populated. Counts are written as decimal longs
        // and the ratio uses Double.toString, so 2.5 appears as "2.5".
        if ( indexStatistics != null &&  indexStatistics.isPopulated()) { // <indexstatistics>
            e = parent.getOwnerDocument().createElement("indexstatistics");
            ie.appendChild(e);
            e.setAttribute("numberofkeys",Long.toString(indexStatistics.getNumberOfKeys()));
            e.setAttribute("numberofnodes",Long.toString(indexStatistics.getNumberOfNodes()));
            e.setAttribute("indexnodesperkeyratio",Double.toString(indexStatistics.getIndexNodesPerKeyRatio()));
        }
    }


    /** Add debug for a new condition: <elementName><cond/><node/></elementName> */
    public static void addDebugForNewCondition(Element parent, InodeWithPlan node, Inode cond, String elementName) {
        Element newElement;
        newElement = parent.getOwnerDocument().createElement(elementName); // <elementName>
        parent.appendChild(newElement);
        // parent is reassigned so that cond and node are nested inside the new element rather than
        // beside it.
        parent = newElement;
        newElement = parent.getOwnerDocument().createElement("cond"); // <cond>
        parent.appendChild(newElement);
        newElement.setTextContent(cond.toString());
        newElement = parent.getOwnerDocument().createElement("node"); // <node>
        parent.appendChild(newElement);
        newElement.setTextContent(node.toString());
    }

    /** Add debug for all conditions to <allconditions> */
    public static void addDebugForAllConditions(Element parent, List<Pnode> conds) {
        Element newElement;
        newElement = parent.getOwnerDocument().createElement("allconditions"); // <allconditions>
        parent.appendChild(newElement);
        // The whole list becomes a single text value through the list's own toString; no child
        // element is made per condition.
        newElement.setTextContent(conds.toString());
    }

    /** Return timestamp */
    static Date getTimestamp() {
      // This builds a Date for the current moment from the system clock in milliseconds.
      return new Date(System.currentTimeMillis());
    }

}
