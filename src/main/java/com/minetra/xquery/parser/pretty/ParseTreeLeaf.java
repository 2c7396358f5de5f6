/*
 * A parse tree leaf wrapping one token; print writes it as one indented line, an element named
 * after the token type that encloses the token's raw text.
 */
package com.minetra.xquery.parser.pretty;

import com.minetra.xquery.parser.XQToken;

import java.io.PrintStream;

/**
 * A node representing a token in the parse tree.
 */
class ParseTreeLeaf extends ParseTree {
    final XQToken token;

    ParseTreeLeaf(XQToken token) {
        this.token = token;
    }

    @Override
    boolean isToken() {
        return true;
    }

    @Override
    public String toString() {
        return token.toString();
    }

    @Override
    int getType() {
        return token.getType();
    }

    @Override
    void print(PrintStream out, int indent) {
        printIndent(out, indent);
        out.println("<" + token.getTypeName() + ">"
                + token.getRawText()
                + "</" + token.getTypeName() + ">");
    }
}
