/*
 * Builds a DOM fragment describing the chosen index plan. The root element is queryplans, holding
 * selectedplantext, then selectedplantree, and initialplantext only when the initial plan object
 * differs from the optimized one. The text children are produced by printing a plan plus the rest
 * of the walk path into an in-memory writer. The tree child is filled by the optimized plan itself
 * through addIndexPlan. Each emit helper returns the element it was given, so all children are
 * appended directly under queryplans in that order.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.util.interfaces.StringWriter;
import com.minetra.xquery.pathexpr.Inode;
import com.minetra.xquery.pathexpr.InodeWithPlan;
import com.minetra.xquery.pathexpr.PnodePath;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML debug output of the selected index plan
 */
class SelectedIndexPlanDebug {

   private final InodeWithPlan initialIndexPlan;
   private final InodeWithPlan optimizedIndexPlan;
   private final PnodePath walkRoot;

    /** Constructor */
    SelectedIndexPlanDebug(InodeWithPlan initialIndexPlan, InodeWithPlan optimizedIndexPlan, PnodePath walkRoot) {
       this.initialIndexPlan = initialIndexPlan;
       this.optimizedIndexPlan = optimizedIndexPlan;
       this.walkRoot = walkRoot;
    }

    // $queryplans
    //   $ selectedplantext
    //   $ selectedplantree
    //   ? initialplantext
    Element emitXMLFragment(Document ownerDocument) {  // <queryplans>
        Element queryplans = ownerDocument.createElement("queryplans");
        Element ie = queryplans;
        ie = emitSelectedPlanText(ownerDocument,ie);
        ie = emitTree(ownerDocument,ie);
        // This is an identity comparison: an equal but distinct plan object still produces
        // initialplantext.
        if ( initialIndexPlan != optimizedIndexPlan ) { //initialplanText
           emitInitialPlanText(ownerDocument,ie);
        }
        return queryplans;
    }

    /** Add selectedplantree */
    private Element emitTree(Document ownerDocument, Element top) {
        Element ie = ownerDocument.createElement("selectedplantree");
        top.appendChild(ie);
        Element dummy = ie;
        optimizedIndexPlan.addIndexPlan(ownerDocument,ie);
        // Returns the parent of the new element, which is top. This lets the caller keep appending
        // siblings under queryplans.
        return (Element) dummy.getParentNode();
    }

    /** Add initialplantext */
    private Element emitInitialPlanText(Document ownerDocument, Element top) {
       Element ie;
       ie = ownerDocument.createElement("initialplantext");
       top.appendChild(ie);
       top = ie;
       StringWriter sw = new StringWriter();
       PrintWriter pw = new PrintWriter(sw);
       printIndexPlan(initialIndexPlan, pw);
       // The PrintWriter must be flushed before the buffered text is read; otherwise the text
       // content could be empty or cut short.
       pw.flush();
       top.setTextContent(sw.toString());
       top = (Element)top.getParentNode();
       return top;
    }

    /** Add selectedplantext */
    private Element emitSelectedPlanText(Document ownerDocument, Element top) {
       Element ie;
       ie = ownerDocument.createElement("selectedplantext");
       top.appendChild(ie);
       top = ie;
       StringWriter sw = new StringWriter();
       PrintWriter pw = new PrintWriter(sw);
       printIndexPlan(optimizedIndexPlan, pw);
       pw.flush();
       top.setTextContent(sw.toString());
       top = (Element)top.getParentNode();
       return top;
    }

    /** Helper method to print an index plan to a PrintWriter */
    private void printIndexPlan(Inode indexplan,PrintWriter printWriter) {
        indexplan.printIndexPlan(printWriter);
        // With no child, only the plan is printed. Unlike the text debug output, no ExprInfo
        // prefix or line break is added here.
        if (walkRoot.hasChild()) {
            walkRoot.getChild().printPath(printWriter,true);
        }
    }
}
