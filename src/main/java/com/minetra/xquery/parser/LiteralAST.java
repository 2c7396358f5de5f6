/*
 * Base for leaf nodes that carry literal text. Two literals match when their token types are equal
 * and their texts are equal.
 */
package com.minetra.xquery.parser;

import java.util.Map;

abstract class LiteralAST extends LeafAST {
    String text;

    LiteralAST(XQToken payload, Settings.OptionNode settings, String text) {
        super(payload, settings);
        this.text = text;
    }

    @Override
    public String toString() {
        return super.toString() + " " + text;
    }

    @Override
    boolean matches(XQueryAST other, Map<Variable, Variable> equivalentVars) {
        return getType() == other.getType() && ((LiteralAST) other).text.equals(text);
    }
}
