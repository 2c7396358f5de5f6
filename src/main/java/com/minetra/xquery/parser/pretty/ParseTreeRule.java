/*
 * A parse tree node for one grammar rule, whose children (leaves and nested rules) stay in the
 * order they were added; print writes an opening tag, each child indented two more spaces, then a
 * closing tag at the rule's own indentation.
 */
package com.minetra.xquery.parser.pretty;

import com.google.common.collect.Lists;

import java.io.PrintStream;
import java.util.List;

/**
 * A node representing an ANTLR rule in the parse tree. 
 */
class ParseTreeRule extends ParseTree {

    final List<ParseTree> children;
    final String ruleName;

    public ParseTreeRule(String ruleName) {
        children = Lists.newArrayListWithExpectedSize(3);
        this.ruleName = ruleName;
    }

    public void add(ParseTree child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return ruleName;
    }

    @Override
    boolean isToken() {
        return false;
    }

    @Override
    int getType() {
        // A rule node has no token of its own, so -1 is returned in place of a token type.
        return -1;
    }

    @Override
    void print(PrintStream out, int indent) {
        printIndent(out, indent);
        out.println("<" + ruleName + ">");
        for (ParseTree child : children)
            child.print(out, indent+2);
        printIndent(out, indent);
        out.println("</" + ruleName + ">");

    }
}
