/*
 * Checks the ANTLR parser for DTD element content models. parse runs the lexer and the parser over
 * a string and returns the tree from elementDeclaration. Node types are compared with the lexer's
 * token constants, and toStringTree shows the nesting. Sequences, choices and repeats become
 * operator nodes over their parts, while EMPTY, ANY and #PCDATA become single nodes. Malformed
 * models raise RecognitionException.
 */
package com.minetra.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.Tree;
import org.junit.jupiter.api.Test;

/**
 * The content model of a DTD element declaration is parsed into a tree whose node types are the
 * lexer's token numbers; the DTD handlers and the schema writer switch on those numbers.
 */
class EltDeclarationParserTest {

    private static Tree parse(String contentModel) throws RecognitionException {
        EltDeclarationLexer lexer = new EltDeclarationLexer(new ANTLRStringStream(contentModel));
        EltDeclarationParser parser = new EltDeclarationParser(new CommonTokenStream(lexer));
        // The rule's result carries the tree, cast to the ANTLR Tree interface that the tests
        // navigate.
        return (Tree) parser.elementDeclaration().getTree();
    }

    @Test
    void aNestedContentModelBecomesATreeOfOperators() throws RecognitionException {
        Tree tree = parse("(a,(b|c)*,d?)");
        assertEquals(EltDeclarationLexer.COMMA, tree.getType());
        // A sequence of three is built as nested binary commas, ((a, (b|c)*), d?), so the root's
        // first child is the comma over a and the repeat.
        assertEquals("(, (, a (* (| b c))) (? d))", tree.toStringTree());
        // Child 1 of that inner comma is the starred choice.
        Tree repeated = tree.getChild(0).getChild(1);
        assertEquals(EltDeclarationLexer.TIMES, repeated.getType());
        assertEquals(EltDeclarationLexer.OR, repeated.getChild(0).getType());
        assertEquals(EltDeclarationLexer.OPTIONAL, tree.getChild(1).getType());
        assertEquals(EltDeclarationLexer.NAME, tree.getChild(1).getChild(0).getType());
    }

    @Test
    void emptyAnyAndMixedContent() throws RecognitionException {
        assertEquals(EltDeclarationLexer.EMPTY, parse("EMPTY").getType());
        assertEquals(EltDeclarationLexer.ANY, parse("ANY").getType());
        assertEquals(EltDeclarationLexer.PCDATA, parse("(#PCDATA)").getType());
        Tree mixed = parse("(#PCDATA|a|b)*");
        assertEquals(EltDeclarationLexer.TIMES, mixed.getType());
        // A mixed model is a star over binary ORs grouped from the left: ((#PCDATA|a)|b).
        assertEquals("(* (| (| #PCDATA a) b))", mixed.toStringTree());
    }

    @Test
    void anUnclosedGroupOrAMixOfSeparatorsIsRejected() {
        // Rejected: a group left open, a group that mixes "," and "|", and a bare name with an
        // occurrence mark outside any parentheses.
        assertThrows(RecognitionException.class, () -> parse("(a,b"));
        assertThrows(RecognitionException.class, () -> parse("(a|b,c)"));
        assertThrows(RecognitionException.class, () -> parse("a+"));
    }
}
