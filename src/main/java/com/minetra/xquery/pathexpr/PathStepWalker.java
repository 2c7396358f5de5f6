/*
 * Finds the nodes below one top node that complete a chain of path steps, using a depth-first
 * walk. matches is a linked stack of WalkMatch records, each tying a step still to be matched to
 * the tree level where it became active. A record with a null step marks a completed path at its
 * level and carries that result's score. stackTop is the current depth, with the top node at 0.
 * nextResult calls advance until it reaches a node whose level holds a completion record. The
 * first advance starts at the top node.
 */
package com.minetra.xquery.pathexpr;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.xDB_10_5_11.XQueryValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Walks the subtree below a top node depth-first, keeping a stack of path step matches per level.
 */
final class PathStepWalker {

    private final EvaluationContext pathExpr;
    private final PathStepNode matchRoot;
    private final XQueryValue matchTop;
    private final double topScore;

    private XQueryValue currentNode;
    private int stackTop;
    private WalkMatch matches;

    PathStepWalker(EvaluationContext result, PathStepNode matchRoot, XQueryValue matchTop, double topScore) {
        this.pathExpr = result;
        this.matchRoot = matchRoot;
        this.matchTop = matchTop;
        this.topScore = topScore;
    }

    /**
     * Subtypes, as the cases read: 0 is an element name test, 1 any node, 2 text or CDATA, 3
     * comment, 4 processing instruction with an optional target, 8 attribute name test, and 9 a
     * document whose root element passes the name test. A 5 passes only when isAnyKind holds, and
     * falls through to the exception otherwise.
     */
    private boolean matchesNodeTest(PathStepNode pathStep) {
        switch (pathStep.getSubtype()) {
            case 0:
                return currentNode.getNodeType() == Node.ELEMENT_NODE && pathStep.createNameTest(pathExpr).matchesElement(currentNode
                        .getDomNode());
            case 1:
                return currentNode.isNode();
            case 2: {
                int nodetype = currentNode.getNodeType();
                return nodetype == Node.TEXT_NODE || nodetype == Node.CDATA_SECTION_NODE;
            }
            case 3:
                return currentNode.getNodeType() == Node.COMMENT_NODE;
            case 4:
                return currentNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE
                        && (pathStep.getQName() == null
                        || pathStep.getQName().getLocalPart().equals(((ProcessingInstruction) currentNode.getDomNode()).getTarget()));
            case 5:
                if (pathStep.isAnyKind()) return true;
                break;
            case 8:
                return currentNode.getNodeType() == Node.ATTRIBUTE_NODE
                        && pathStep.createNameTest(pathExpr).matchesAttribute(currentNode.getDomNode());
            case 9: {
                if (currentNode.getNodeType() != Node.DOCUMENT_NODE) return false;
                Element elt = ((Document) currentNode.getDomNode()).getDocumentElement();
                if (elt == null) return false;
                return pathStep.createNameTest(pathExpr).matchesElement(elt);
            }
            default:
                break;
        }
        throw new MinetraXQueryInternalException(pathExpr.getExprInfo(),
                        "Unknown nodetest type: " + pathStep.getSubtype());
    }

    private double evaluatePredicate(WalkMatch match) {
        PathStepNode pathStep = match.pathStep;
        Pnode prednode = pathStep.getPred();
        if (prednode == null) return 1.0;
        // The counter is kept on the match record and incremented before scoring, so the first
        // node tested against the step gets position 1. It counts only nodes that pass the node
        // test, across siblings while the record stays on the stack.
        int contextPosition = match.position+=1;
        return pathExpr.scorePredicate(prednode, currentNode, null, contextPosition);
    }

    private void pushMatch(PathStepNode pathStep, double score) {
        // The scan is limited to records at the current level. An unused record for the same step
        // already there means another route reached it, so it is not pushed twice.
        for (WalkMatch match = matches; match != null && match.level == stackTop; match = match.next) {
            if (match.pathStep == pathStep && match.position == 0) return;
        }
        WalkMatch newMatch = new WalkMatch(matches, pathStep, stackTop, score);
        matches = newMatch;
        double newScore;
        // A descendant-or-self step is tested against the current node at once. On a match the
        // following step is pushed at the same level with the multiplied score.
        if (pathStep != null && pathStep.includesSelf()) if (matchesNodeTest(pathStep) && (newScore
                = evaluatePredicate(newMatch)) != -1.0)
            pushMatch(pathStep.getChild(), score * newScore);
    }

    private void matchAtCurrentLevel() {
        WalkMatch match = matches;
        double score;
        while (match != null) {
            PathStepNode pathStep = match.pathStep;
            // A child-axis step applies only one level below where it was pushed. Other steps
            // apply at any deeper level. A match pushes the step's child with the multiplied
            // score, and a null child records a completed path.
            if (pathStep != null && (!pathStep.isChildAxis() || match.level == stackTop - 1) && matchesNodeTest(pathStep)
                    && (score = evaluatePredicate(match)) != -1.0)
                pushMatch(pathStep.getChild(), score * match.score);
            match = match.next;
        }
    }

    /**
     * True when no active step could still match at the given level: only completion records
     * remain, or every positional literal predicate has already reached its position. For example,
     * with [1], once position is 1 the rest of the subtree is pruned.
     */
    private boolean allStepsSkippable(int level) {
        for (WalkMatch match = matches; match != null; match = match.next) {
            PathStepNode step = match.pathStep;
            if (step != null && (!step.isChildAxis() || match.level == level)) {
                Pnode prednode = step.getPred();
                if (prednode != null && prednode.isPositional() && prednode.hasLiteralPosition()
                        && !prednode.isNegated()) {
                    PredicateHolder pred = prednode.getPredicate(pathExpr);
                    // A predicate value of -1 is never treated as reached.
                    if (pred.getPredicateValue() != -1 && match.position >= pred.getPredicateValue())
                        //If position already matched skip this predicate
                        continue;
                }
                return false;
            }
        }
        return true;
    }

    private void startAtMatchTop() {
        currentNode = matchTop;
        pushMatch(matchRoot, topScore);
    }

    private boolean descendToChild() {
        if (allStepsSkippable(stackTop)) return false;
        XQueryValue child = currentNode.firstChild();
        if (child == null) return false;
        currentNode = child;
        stackTop += 1;
        matchAtCurrentLevel();
        return true;
    }

    private boolean moveToSibling() {
        while (matches != null && matches.level == stackTop) matches = matches.next;
        if (allStepsSkippable(stackTop - 1)) return false;
        XQueryValue sibling = currentNode.nextSibling();
        if (sibling == null) return false;
        currentNode = sibling;
        matchAtCurrentLevel();
        return true;
    }

    private void moveToParent() {
        XQueryValue parent = currentNode.parentNode();
        currentNode = parent;
        stackTop -= 1;
    }

    private void advance() {
        if (currentNode == null) startAtMatchTop();
        else if (descendToChild()) ;
        else { // no children, try siblings
            // Climbs while testing siblings until the DOM node of the top is reached again. At
            // that point the subtree is exhausted, and currentNode becomes null to signal the end.
            while (!currentNode.getDomNode().equals(matchTop.getDomNode())) { // no more siblings and this isnt the
// top node, so go up and try siblings again
                if (moveToSibling()) return;
                moveToParent();
            }
            currentNode = null;
        }
    }
    
    /**
     * The score of a completion record at the current level. -1.0 means this node is not a result.
     */
    private double currentMatchScore() {
        for (WalkMatch match = matches; match != null && match.level == stackTop; match = match.next) {
            if (match.pathStep == null) return match.score;
        }
        return -1.0;
    }

    XQueryValue nextResult() {
        double score = 1.0;
        do {
            advance();
        } while (currentNode != null && (score = currentMatchScore())==-1);
        if (currentNode != null)
            return currentNode.withScore(score);
        else
            return null;
    }

    private static final class WalkMatch {
        private final WalkMatch next;
        private final PathStepNode pathStep;
        private final int level;
        /**
         * The only mutable field: the positional counter that evaluatePredicate advances.
         */
        private int position;
        private final double score;

        private WalkMatch(WalkMatch next, PathStepNode pathStep, int level, double score) {
            this.next = next;
            this.pathStep = pathStep;
            this.level = level;
            this.score = score;
        }
    }
}
