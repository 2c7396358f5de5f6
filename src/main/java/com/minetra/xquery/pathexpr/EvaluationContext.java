/*
 * Holds the state that one evaluation of a path expression shares across its steps: the predicate
 * holders, one name test per QName of the path, and a default collation resolved once when the
 * context is built. matchesCurrent caches its name-match answer per namebase, so a run of nodes
 * sharing a namebase is tested once. scorePredicate applies a predicate's own score and inverts it
 * for negated predicates. Subclasses add the result iteration inherited from ResultSequence.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.XQueryStackTraceElement;
import com.minetra.xDB_10_5_11.Collation;
import com.minetra.dom.namebase.Namebase;
import com.minetra.xDB_10_5_11.XQueryValue;
import com.minetra.xquery.NameTest;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.TypeConverter;
import com.minetra.xquery.context.QueryContext2;

import javax.xml.namespace.QName;

abstract class EvaluationContext extends ResultSequence {
    private final PathExpr2 pathExpr;
    private final PredicateHolder[] predicates;
    private final NameTest[] qNameSteps;
    private Namebase lastNamebase;
    /**
     * Starts true, so a value with no namebase seen before any node has been tested counts as a
     * match.
     */
    private boolean lastMatch = true;
    private final Collation defaultCollation;

    EvaluationContext(QueryContext2 context, PathExpr2 pathExpr, PredicateHolder[] preds) {
        super(pathExpr.getExprInfo(), context);

        this.pathExpr = pathExpr;
        this.predicates = preds;
        // The name tests keep the order of pathExpr.getQNames(), so a qnameId passed to
        // getQNameStep indexes the same QName.
        QName[] allQNames = pathExpr.getQNames();
        qNameSteps = new NameTest[allQNames.length];
        for (int i = 0; i < qNameSteps.length; i++) {
            qNameSteps[i] = new NameTest(allQNames[i]);
        }
        // The collation is looked up once, with a null collation name, and reused by every step
        // that asks for the default.
        this.defaultCollation = TypeConverter.getCollationByName((XQueryStackTraceElement) pathExpr.getExprInfo(),
                (String) null, context);
    }

    PathExpr2 getPathExpr() {
        return pathExpr;
    }

    QueryContext2 getQueryContext() {
        return context;
    }

    Collation getDefaultCollation() {
        return defaultCollation;
    }

    /**
     * A node must satisfy every name test; non-node values pass, and when the path uses not/or the
     * method returns true whatever the tests gave.
     */
    private boolean matchesNode(XQueryValue node) {
        boolean result = true;

        if (node.isNode()) {
            for (int i = 0; i < qNameSteps.length; i++) {
                if (!qNameSteps[i].matches(node)) {
                    result = false;
                }
            }
        }
        return result || pathExpr.usesNotOrOr();
    }

    /**
     * Scores a predicate for a node; for a negated predicate a miss (-1) becomes 1 and any other score -1.
     */
    double scorePredicate(Pnode prednode, XQueryValue node, PathExprStep step, int contextPosition) {
        double score = prednode.scoreNode(this, node, step, contextPosition);
        if (prednode.isNegated()) {
            if (score == -1) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return score;
        }
    }

    boolean matchesCurrent(XQueryValue node) {
        Namebase newNamebase = node.isNode() ? node.getDomNode().getNameBase() : null;
        // Only a new, non-null namebase triggers a retest; a null one keeps the previous answer.
        // For nodes with namebases A, A, B, matchesNode runs twice.
        if (newNamebase != null && !newNamebase.equals(lastNamebase)) {
            lastNamebase = newNamebase;
            lastMatch = matchesNode(node);
        }
        return lastMatch;
    }

    PredicateHolder getPredicate(int predicateId) {
        return predicates[predicateId];
    }

    NameTest getQNameStep(int qnameId) {
        return qNameSteps[qnameId];
    }
}
