/*
 * Base for nodes with an ordered list of child expressions. The children take this node as parent
 * at construction, are exposed read-only, and change only through replaceChild.
 */
package com.minetra.xquery.parser;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base class for nodes that hold a list of child expressions (arguments); the children are
 * adopted when set and compared pairwise, in order.
 */
abstract class MultiChildExpr extends AstNode {
    private List<AstNode> children;

    MultiChildExpr(XQToken payload, Settings.OptionNode settings, List<AstNode> children) {
        super(payload, settings);
        this.children = children;
        adoptChildren(children);
    }

    /**
     * An unmodifiable view over the live list, so a later replaceChild shows through it.
     */
    List<AstNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    boolean replaceChild(AstNode oldChild, AstNode newChild) {
        return replaceChild(children, oldChild, newChild);
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        // Lists are compared pairwise, in order. Any MultiChildExpr subclass passes the type check
        // here.
        return other instanceof MultiChildExpr
                && equivalentLists(children, ((MultiChildExpr) other).children, equivalentVars);
    }
}
