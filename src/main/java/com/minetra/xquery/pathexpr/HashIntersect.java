/*
 * Filters a path step by membership in the node set produced by another lookup step, kept as a
 * hash map from node to lookup score. A cursor drains the lookup once, on its first score call,
 * then answers each node by a map probe: a negative score rejects the node, and a positive one
 * keeps it. The negated flag swaps which outcome keeps the node. Every cursor created from one
 * instance adds to the same counters, which appendXml writes into the plan XML.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomNode;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.PlanVisitor;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Step that uses a lookup set to keep
 * steps that must be in (optionally negated) the lookup set.
 */
public final class HashIntersect extends FilterStep {

    /**
     * When true, nodes absent from the lookup's results are kept and nodes present are rejected;
     * when false, the reverse.
     */
    private final boolean negated;

    private final AbstractPathStep lookup;

    /**
     * Counters reported in the plan XML.
     */
    private int buildCount;
    /**
     * hitCount counts scored nodes found in the map, whatever negated is, and every score call
     * adds one to exactly one of keptCount and rejectedCount; buildCount counts lookup results put
     * into the map, duplicates included.
     */
    private int hitCount;
    private int keptCount;
    private int rejectedCount;

    public HashIntersect(boolean negated, AbstractPathStep setLookup) {
        this.negated = negated;
        this.lookup = setLookup;
    }

    @Override
    FilterStep restrict(boolean previousMustBeElement) {
        // The new step starts its counters at zero; this instance's counts are not carried over.
        return new HashIntersect(negated, lookup.prepare(false));
    }

    @Override
    Filter createFilter(IndexedPathExpr result) {
        return new HashIntersectCursor(result);
    }

    private final class HashIntersectCursor extends Filter {
        private final IndexedPathExpr context;
        /**
         * Maps each node the lookup yields to its lookup score; when a node repeats, the later
         * score replaces the earlier one.
         */
        private HashMap<DomNode,Double> scoreMap;
        
        private HashIntersectCursor(IndexedPathExpr result) {
            this.context = result;
        }
        
        @Override
        double score(XQueryValue node, PathExprStep step) {
            // A null map means no score call has happened yet, so the whole lookup is drained only
            // once per cursor, however many nodes are scored.
            if (scoreMap == null) {
                scoreMap = new HashMap<DomNode, Double>();
                // build a map from all nodes that this lookup produces to their scores
                final AbstractPathStep.StepResults inodeResult = lookup.createStepResults(context);
                XQueryValue value;
                while ((value = inodeResult.nextMatch(false)) != null) {
                    buildCount++;
                    scoreMap.put(value.getDomNode(), value.getScore());
                }
                context.matchesCurrent(node);
            }
            Double score = scoreMap.get(node.getDomNode());
            // The node is not among the lookup's results: a negated test keeps it with the neutral
            // score 1.0, a plain one rejects it.
            if (score == null) {
                if (negated) {
                    keptCount++;
                    return 1.0;
                } else {
                    rejectedCount++;
                    return -1.0;
                }
            }
            hitCount++;
            if (negated) {
                rejectedCount++;
                return -1.0;
            } else {
                keptCount++;
                // The two scores multiply; for example, a node score of 0.5 and a lookup score of
                // 0.8 give 0.4.
                return node.getScore() * score;
            }
        }

        @Override
        boolean requiresState() {
            // Before the first score call the map is null, so this is false; it becomes true only
            // when the lookup yielded no nodes at all.
            return scoreMap != null && scoreMap.isEmpty();
        }
    }

    @Override
    Set<Pnode> getPnodes() {
        if (negated)
            return new HashSet<Pnode>();
        return lookup.getPnodes();
    }

    @Override
    public void print(PrintWriter out) {
        if (negated)
            out.print(". not in ");
        else
            out.print(". in ");
        lookup.print(out);
    }

    @Override
    void appendXml(Document document, Element parent) {
        Element element = document.createElement("inodeintersect");
        parent.appendChild(element);
        element.setAttribute("negated", Boolean.toString(negated));
        element.setAttribute("strategy", "hash");
        // These values are the totals gathered so far by every cursor of this instance.
        element.setAttribute("resultsintomap", Integer.toString(buildCount));
        element.setAttribute("resultsoutofmap", Integer.toString(hitCount));
        element.setAttribute("resultsout", Integer.toString(keptCount));
        element.setAttribute("resultsfiltered", Integer.toString(rejectedCount));
        lookup.appendXml(document, element);
    }

    @Override
    public void visitAttributes(PlanVisitor.AttributeSink visitor) {
        visitor.setAttribute("negated", negated);
    }

    @Override
    public void visitChildren(PlanVisitor visitor) {
        visitor.visit(lookup);
    }

    @Override
    public boolean requiresNameCheck() {
        // When this is a step's condition, fetchNext may pass nodes without matchesCurrent if no
        // namebase is needed.
        return false;
    }

    @Override
    public String getElementName() {
        return "intersect";
    }
}
