/*
 * Base node type of the pretty printer's tree. Subclasses tell whether they are tokens, give their
 * type and print themselves, and printIndent writes the leading spaces they share.
 */
package com.minetra.xquery.parser.pretty;

import java.io.PrintStream;

/**
 * A node of the pretty printer's parse tree: a rule ({@link ParseTreeRule}) or a token
 * ({@link ParseTreeLeaf}).
 */
abstract class ParseTree {

    abstract boolean isToken();

    abstract int getType();

    /**
     * Prints this node and what lies below it, one line each, indented by indent spaces.
     */
    abstract void print(PrintStream out, int indent);

    void printIndent(PrintStream out, int indent) {
        for (int i = 0; i < indent; i++)
            out.print(' ');
    }
}
