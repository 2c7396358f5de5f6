/*
 * Base class for path result sequences. It holds the expression, the per-evaluation predicate
 * slots and one QNameTest per expression qname, and offers name matching and predicate scoring to
 * subclasses and walkers. Name checks are cached by namebase, so consecutive nodes that share one
 * are tested once.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.xDB_10_3_0.Collation;
import com.minetra.xDB_10_3_0.Item;
import com.minetra.xquery.QNameTest;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.XQueryContext;

import javax.xml.namespace.QName;

abstract class PathResultBase extends ResultSequence {
    private final PathExpr          pathExpr;
    private final PredicateValue[]  preds;
    private final QNameTest[]       qnameTests;
    private com.minetra.dom.namebase.Namebase lastNamebase;
    /**
     * Starts true, so a node without a namebase that arrives before any namebase has been seen
     * counts as a match.
     */
    private boolean                 lastMatch = true;
    private final Collation            nodeSet;

    PathResultBase(XQueryContext context, PathExpr pathExpr, PredicateValue[] preds) {
        super(pathExpr.getExprName(), context);
        this.pathExpr = pathExpr;
        this.preds = preds;
        QName[] allQNames = pathExpr.getQNames();
        this.qnameTests = new QNameTest[allQNames.length];
        for (int i = 0; i < qnameTests.length; i++) {
            this.qnameTests[i] = new QNameTest(allQNames[i]);
        }
        this.nodeSet = TypeConverter.getCollationByName(pathExpr.getExprName(), (String)null, context);
    }

    PathExpr getPathExpr() {
        return pathExpr;
    }

    XQueryContext getQueryContext() {
        return queryContext;
    }

    Collation getFilterSet() {
        return nodeSet;
    }

    /**
     * Non-node items always pass, a node must satisfy every test, and a negated descendant in the
     * expression makes every item pass.
     */
    private boolean matchesAllQNames(Item node) {
        boolean result = true;
        if (node.isNode()) {
            for (int i = 0; i < qnameTests.length; i++) {
                if (!qnameTests[i].matches(node)) {
                    result = false;                    
                }
            }                            
        }
        return result || pathExpr.isUsesNotOrOr();
    }

    /**
     * A score of -1.0 marks no match. Negation flips it, so -1.0 becomes 1.0 and any other score,
     * such as 0.4, becomes -1.0.
     */
    double scorePredicate(Pnode prednode, Item node, StepExpr step, int contextPosition) {
        double score = prednode.score(this, node, step, contextPosition);
        if (prednode.isNegated()) {
            if (score == -1.0)
                return 1.0;
            else
                return -1.0;
        } else {
            return score;
        }
    }

    // The match result is cached per namebase.
    boolean matchesNode(Item node) {
        com.minetra.dom.namebase.Namebase newNamebase = node.getNamebase();
        // Only a new non-null namebase triggers retesting; a null namebase reuses the last answer.
        if ((newNamebase != null) && (!newNamebase.equals(lastNamebase))) {
            lastNamebase = newNamebase;
            lastMatch = matchesAllQNames(node);
        }
        return lastMatch;
    }

    PredicateValue getPredicate(int exprId) {
        return preds[exprId];
    }

    QNameTest getQNameTest(int qnameId) {
        return qnameTests[qnameId];
    }
}
