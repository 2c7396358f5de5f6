/*
 * QueryTokenManager runs over a QueryCharStreamAdapter on a string, and every token is collected
 * up to and including EOF. The tests compare the raw kind numbers. The same word gets a different
 * kind depending on its characters, and '~' after a phrase yields a different kind from '~' after
 * a term, so the tests pin down where the lexer switches between them.
 */
package com.minetra.xquery.fts.queryparser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The token kinds QueryParser consumes: operators, quoted phrases, the slop after a phrase and
 * the fuzzy marker after a term, and words told apart as number, prefix, wildcard or term.
 */
class QueryTokenManagerTest {

    private static List<Token> tokens(String query) {
        QueryTokenManager tm = new QueryTokenManager(new QueryCharStreamAdapter(new StringReader(query)));
        List<Token> tokens = new ArrayList<Token>();
        Token t;
        do {
            t = tm.advanceToken();
            tokens.add(t);
        } while (t.kind != QueryParserConstants.EOF);
        return tokens;
    }

    private static int[] kinds(String query) {
        List<Token> tokens = tokens(query);
        int[] kinds = new int[tokens.size()];
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = tokens.get(i).kind;
        }
        return kinds;
    }

    @Test
    void operatorsAndGroups() {
        // Spelled and symbolic forms share a kind: AND and &&, OR and ||, NOT and ! each repeat
        // the same number in the expected array.
        assertArrayEquals(new int[] {12, 10, 17, 7, 11, 17, 13, 8, 9, 17, 7, 17, 8, 17, 9, 17, 0},
                kinds("(+cat AND -dog) OR NOT bird && fish || cow !hen"));
    }

    @Test
    void phrasesTakeASlopAndTermsAFuzzyMarker() {
        List<Token> tokens = tokens("\"big cat\"~2^3 'x y' cat~0.8");
        // The same text is lexed twice, once for images and once for kinds. The slop after the
        // phrase is one token including its '~', and its boost follows separately. The fuzzy
        // marker after cat has a different kind from the slop. Columns count from 0.
        assertArrayEquals(new int[] {15, 19, 14, 22, 16, 17, 18, 0}, kinds("\"big cat\"~2^3 'x y' cat~0.8"));
        assertEquals("\"big cat\"", tokens.get(0).image);
        assertEquals("~2", tokens.get(1).image);
        assertEquals(0, tokens.get(0).beginColumn);
    }

    @Test
    void wordsAreNumbersPrefixesWildcardsOrTerms() {
        // "2.5" has the same kind as the boost number above, and "2a" is a term. A trailing star
        // makes a prefix, while an inner ? or * makes a wildcard. An escaped star, an inner
        // hyphen, and a word that merely starts with AND all stay plain terms.
        assertArrayEquals(new int[] {22, 17, 20, 21, 21, 17, 17, 17, 0},
                kinds("2.5 2a ca* c?t c*t* ca\\* e-mail AND2"));
    }

    @Test
    void anUnclosedQuoteOrATrailingEscapeIsALexicalError() {
        // An unterminated quoted phrase and a backslash with nothing after it fail in the token
        // manager itself with TokenMgrError, before any parsing.
        assertThrows(TokenMgrError.class, () -> tokens("cat \"big"));
        assertThrows(TokenMgrError.class, () -> tokens("cat\\"));
    }
}
