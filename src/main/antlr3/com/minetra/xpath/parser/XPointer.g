/*
 * XPointer (framework, element(), xmlns() and xpointer() schemes) for MinetraXPointerQuery. The
 * parser hands each part to AbstractXPointerParser.add, in order: a shorthand pointer becomes a
 * BareName, an element() part a BareName, ChildSequence or NameChildSequence, and the other
 * schemes go to createSchemePart (xpointer() gives a MinetraXPathQuery, xmlns() a
 * NamespaceDeclaration; any other scheme is refused). Scheme data is one token that keeps its
 * enclosing parentheses and its '^' escapes; createSchemePart removes both.
 */
grammar XPointer;

options {
    superClass = AbstractXPointerParser;
}

@header {
package com.minetra.xpath.parser;

import com.minetra.xpath.BareName;
import com.minetra.xpath.ChildSequence;
import com.minetra.xpath.NameChildSequence;
import com.minetra.xpath.SList;
}

@lexer::header {
package com.minetra.xpath.parser;

import com.minetra.error.MinetraException;
}

@lexer::members {
    // A character the lexer cannot match is a syntax error of the whole pointer.
    @Override
    public void reportError(RecognitionException e) {
        throw new MinetraException(1001, e, getErrorMessage(e, getTokenNames()));
    }
}

// Syntax errors reach AbstractXPointerParser.evaluate instead of being repaired.
@rulecatch {
    catch (RecognitionException re) {
        throw re;
    }
}

@members {
    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    /**
     * element() data is an NCName, a child sequence (/1/2 ...) or both; anything else is refused.
     */
    private Object createPart(String scheme, String schemeData) throws RecognitionException {
        if (!"element".equals(scheme)) {
            return createSchemePart(scheme, schemeData);
        }
        String data = schemeData.substring(1, schemeData.length() - 1);
        int slash = data.indexOf('/');
        String name = slash < 0 ? data : data.substring(0, slash);
        SList steps = new SList();
        if (slash >= 0) {
            for (String step : data.substring(slash + 1).split("/", -1)) {
                if (!step.matches("[1-9][0-9]*")) {
                    throw new RecognitionException(input);
                }
                steps.add(Integer.valueOf(step));
            }
        }
        if (steps.isEmpty()) {
            if (name.isEmpty()) {
                throw new RecognitionException(input);
            }
            return new BareName(name);
        }
        return name.isEmpty() ? new ChildSequence(steps) : new NameChildSequence(name, steps);
    }
}

query
    : NCNAME EOF { add(new BareName($NCNAME.text)); }
    | pointerPart+ EOF
    ;

pointerPart
    : s=schemeName d=SCHEMEDATA { add(createPart($s.text, $d.text)); }
    ;

schemeName
    : NCNAME (COLON NCNAME)?
    ;

COLON      : ':' ;

SCHEMEDATA : '(' SCHEMECHARS ')' ;

NCNAME     : NAMESTART NAMECHAR* ;

WS         : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment SCHEMECHARS
    : ( '^' ('(' | ')' | '^') | ~('^' | '(' | ')') | '(' SCHEMECHARS ')' )*
    ;

fragment NAMESTART
    : 'a'..'z' | 'A'..'Z' | '_'
    | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\u02FF' | '\u0370'..'\u037D'
    | '\u037F'..'\u1FFF' | '\u200C'..'\u200D' | '\u2070'..'\u218F' | '\u2C00'..'\u2FEF'
    | '\u3001'..'\uD7FF' | '\uF900'..'\uFDCF' | '\uFDF0'..'\uFFFD'
    ;

fragment NAMECHAR
    : NAMESTART | '-' | '.' | '0'..'9' | '\u00B7' | '\u0300'..'\u036F' | '\u203F'..'\u2040'
    ;
