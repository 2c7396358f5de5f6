/*
 * Filters path results by membership in the node set produced by another plan, keeping members or,
 * when negated, non-members. The set is built lazily on the first node checked, as a hash map from
 * node to score, and later nodes are answered by map lookup. Counters on the inode record how many
 * nodes entered the map, were found, were kept and were filtered, and addIndexPlan writes them
 * into the plan.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.dom.DomNode;
import com.minetra.xquery.ExpressionTreeVisitorIf;
import com.minetra.xquery.types.XQueryValueIf;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Checks if the result node is in another set of nodes.
 *
 */
public final class InodeIntersect extends InodeCondition {
    private final boolean negated;
    private final InodeWithPlan setLookup;

    /**
     * Shared by every filter created from this inode, so the totals add up across evaluations
     * until a new inode is built.
     */
    private int resultsIntoMap;
    private int resultsOutOfMap;
    private int resultsOut;
    private int resultsFiltered;

    /**
     * Creates an inode that checks if the result node is in another set of nodes.
     *
     * @param negated    whether the result node must not be in the set
     * @param setLookup  the set to look in
     */
    public InodeIntersect(boolean negated, InodeWithPlan setLookup) {
        super();
        this.negated = negated;
        this.setLookup = setLookup;
    }

    @Override
    InodeCondition removeUselessConditions(boolean previousMustBeElement) {
        // Builds a new inode, so the counters of the returned condition start at zero.
        return new InodeIntersect(negated, setLookup.removeUselessPathSteps(false));
    }

    @Override
    InodeFilter createInodeFilter(PathExprResultWithIndex result) {
        return new InodeIntersectFilter(result);
    }

    private final class InodeIntersectFilter extends InodeFilter {
        private final PathExprResultWithIndex result;
        /**
         * Null until the first check; filled once per filter and kept for its lifetime.
         */
        private HashMap<DomNode, Double> mapWithScore;

        private InodeIntersectFilter(PathExprResultWithIndex result) {
            this.result = result;
        }

        @Override
        double conditionsMatch(XQueryValueIf node, Inode step) {
            // The whole set is read on the first call, so memory grows with the set size; later
            // calls are only map lookups.
            if (mapWithScore == null) {
                mapWithScore = new HashMap<DomNode, Double>();
                InodeWithPlan.InodeResult inodeResult = setLookup.createResult(result);
                XQueryValueIf value;
                while ((value = inodeResult.nextWalkTopFromIndexPlan(false)) != null) {
                    resultsIntoMap++;
                    mapWithScore.put(value.asNode(), Double.valueOf(value.getScore()));
                }
                result.maybeDifferentNamebase(node);
            }
            Double score = mapWithScore.get(node.asNode());
            // A negative return rejects the node; a kept non-member of a negated intersect gets
            // 1.0 rather than its own score.
            if (score == null) {
                if (negated) {
                    resultsOut++;
                    return 1.0d;
                } else {
                    resultsFiltered++;
                    return -1.0d;
                }
            }
            resultsOutOfMap++;
            if (negated) {
                resultsFiltered++;
                return -1.0d;
            } else {
                resultsOut++;
                // Members get the product of both scores: a node scored 0.5 found in the map with
                // 0.8 gets 0.4.
                return node.getScore()*score.doubleValue();
            }
        }
    }

    @Override
    Set<Pnode> getConjunctionConditions() {
        // Results of a negated intersect lie outside the set, so the set's conditions say nothing
        // about them and none are reported.
        if (negated) {
            return new HashSet<Pnode>();
        }
        return setLookup.getConjunctionConditions();
    }

    @Override
    public void printIndexPlan(PrintWriter out) {
        if (negated) {
            out.print(". not in ");
        } else {
            out.print(". in ");
        }
        setLookup.printIndexPlan(out);
    }

    @Override
    void addIndexPlan(Document document, Element parent) {
        Element element = document.createElement("inodeintersect");
        parent.appendChild(element);
        element.setAttribute("negated", Boolean.toString(negated));
        element.setAttribute("strategy", "hash");
        element.setAttribute("resultsintomap", Integer.toString(resultsIntoMap));
        element.setAttribute("resultsoutofmap", Integer.toString(resultsOutOfMap));
        element.setAttribute("resultsout", Integer.toString(resultsOut));
        element.setAttribute("resultsfiltered", Integer.toString(resultsFiltered));
        setLookup.addIndexPlan(document, element);
    }

    @Override
    public void addAttributes(ExpressionTreeVisitorIf.AttributeTarget visitor) {
        visitor.addAttribute("negated", negated);
    }

    @Override
    public void traverseSubtree(ExpressionTreeVisitorIf visitor) {
        visitor.accept(setLookup);
    }


    @Override
    public String getElementName() {
        return "intersect";
    }

}
