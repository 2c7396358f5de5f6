/*
 * Renders the initial and optimized plans into a detached "queryplans" element. It holds the
 * selected plan as text and as an XML tree built by the plan itself. The initial plan's text is
 * added only when it is a different object from the selected one. Both text forms print the index
 * plan followed by the walk tree below walkRoot.
 */
package com.minetra.xquery.pathexpr.debug;

import com.minetra.util.interfaces.StringWriter;
import com.minetra.xquery.pathexpr.AbstractPathStep;
import com.minetra.xquery.pathexpr.PathExprStep;
import com.minetra.xquery.pathexpr.PathStepNode;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PlanTreeDebug
{
    private final PathStepNode walkRoot;
    private final AbstractPathStep optimizedPlan;
    private final AbstractPathStep initialPlan;
    
    PlanTreeDebug(AbstractPathStep initialIndexPlan, AbstractPathStep optimizedIndexPlan, PathStepNode walkRoot)
    {
        initialPlan = initialIndexPlan;
        optimizedPlan = optimizedIndexPlan;
        this.walkRoot = walkRoot;
    }

    /**
     * The returned element is not attached anywhere; the caller appends it.
     */
    Element toElement(Document document)
    {
        final Element topElement = document.createElement("queryplans");
        Element currentElement = topElement;
        Element newElement = document.createElement("selectedplantext");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        writePlanText(optimizedPlan, pw);
        pw.flush();
        currentElement.setTextContent(sw.toString());
        // Returning to queryplans after each child keeps selectedplantext, selectedplantree and
        // initialplantext siblings.
        currentElement = ( Element ) currentElement.getParentNode();
        newElement = document.createElement("selectedplantree");
        currentElement.appendChild(newElement);
        currentElement = newElement;
        // The plan appends its own XML structure under selectedplantree.
        optimizedPlan.appendXml(document, currentElement);
        currentElement = ( Element ) currentElement.getParentNode();
        // Reference comparison, as in AbstractPlanDebug.printUsingPlan, so an equal-looking but
        // distinct initial plan is still written.
        if ( initialPlan != optimizedPlan )
        {
            newElement = document.createElement("initialplantext");
            currentElement.appendChild(newElement);
            currentElement = newElement;
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            writePlanText(initialPlan, pw);
            pw.flush();
            currentElement.setTextContent(sw.toString());
            currentElement = ( Element ) currentElement.getParentNode();
        }
        currentElement = ( Element ) currentElement.getParentNode();
        return topElement;
    }

    /**
     * Writes the index plan, then the subtree under walkRoot's child when one exists; walkRoot
     * itself is not printed.
     */
    private void writePlanText(PathExprStep indexplan, PrintWriter printWriter)
    {
        indexplan.print(printWriter);
        if ( walkRoot.hasChild() )
            walkRoot.getChild().printTree(printWriter, true);
    }
}
