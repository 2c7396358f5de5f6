/*
 * A path expression made of a root expression followed by a list of axis and predicate steps, all
 * parented to this node. Steps can be inserted, appended or removed in place, so the list passed
 * in must be mutable, while getSteps hands out a read-only view. The result type comes from the
 * last axis step, or from the root when no axis step exists. orderInfos is stored for later passes
 * and takes no part in equivalence or child replacement.
 */
package com.minetra.xquery.parser;

import com.minetra.xquery.SequenceType;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PathExpr extends AstNode2 {

    private AstNode2 root;
    private List<PathStep2> steps;

    private List<OrderSpec> orderInfos;

    PathExpr(XQToken t, Settings.OptionNode options, AstNode2 root, List<PathStep2> steps) {
        super(t, options);
        setRoot(root);
        setSteps(steps);
    }

    @Override
    public <R, D> R accept(NodeVisitor<R, D> visitor, D visitDetails) {
        return visitor.visit(this, visitDetails);
    }

    List<OrderSpec> getOrderInfos() {
        return orderInfos;
    }

    void setOrderInfos(List<OrderSpec> orderInfos) {
        this.orderInfos = orderInfos;
    }

    void setRoot(AstNode2 root) {
        this.root = root;
        root.setParent(this);
    }

    AstNode2 getRoot() {
        return root;
    }

    void setSteps(List<PathStep2> steps) {
        this.steps = steps;
        setParents(steps);
    }

    List<PathStep2> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    void addStep(PathStep2 part) {
        steps.add(part);
        part.setParent(this);
    }

    void addSteps(int i, List<PathStep2> list) {
        // Steps are inserted at index i, so with i = 0 the whole list goes in front of the
        // existing first step.
        steps.addAll(i, list);
        for (PathStep2 ast : list) {
            ast.setParent(this);
        }
    }

    @Override
    boolean replaceChild(AstNode2 oldChild, AstNode2 newChild) {
        if (root == oldChild) {
            setRoot(newChild);
            return true;
        }
        if (replaceInList(steps, oldChild, newChild))
            return true;
        return false;
    }

    @Override
    SequenceType getResultType() {
        // Scanning backwards skips trailing predicates, e.g. steps [axis a, predicate, predicate]
        // give a's test with occurrence 1; every non-predicate step is assumed to be an AxisStep.
        for (int i = steps.size() - 1; i >= 0; i--) {
            PathStep2 part = steps.get(i);
            if (!part.isPredicate()) {
                AxisStep step = (AxisStep) part;
                return step.getTest().withOccurrence((short) 1);
            }
        }
        return root.getResultType().withMultiple(true);
    }

    @Override
    boolean isEquivalent(AstNode2 other, Map<Variable, Variable> equivalentVars) {
        if (other instanceof PathExpr) {
            PathExpr o = (PathExpr) other;
            return root.isEquivalent(o.root, equivalentVars) && listsEquivalent(steps, o.steps, equivalentVars);
        } else {
            return false;
        }
    }

    void removeStep(PathStep2 step) {
        Iterator<PathStep2> it = steps.iterator();
        while (it.hasNext()) {
            // Compared by identity, so an equal but distinct step is kept; every occurrence of
            // this instance is removed.
            if (it.next() == step)
                it.remove();
        }
    }

}
