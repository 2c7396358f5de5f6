/*
 * Base for nodes that carry literal query text. Two such nodes are equivalent when their token
 * types agree and their texts are equal; the variable mapping plays no part.
 */
package com.minetra.xquery.parser;

import java.util.Map;

/**
 * Tree node that holds literal text from the query.
 */
abstract class TextNode extends NonReplaceableNode {
    String text;

    TextNode(XQToken t, Settings.OptionNode optionNode, String text) {
        super(t, optionNode);
        this.text = text;
    }

    @Override
    public String toString() {
        return super.toString() + " " + text;
    }

    @Override
    boolean isEquivalent(AstNode other, Map<Variable, Variable> equivalentVars) {
        return this.getType() == other.getType() && ((TextNode) other).text.equals(this.text);
    }

}
