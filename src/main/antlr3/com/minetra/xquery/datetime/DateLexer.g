/*
 * The lexer for DateParser: the lexical forms of the date, time and duration types are runs of
 * digits and the single characters + - . : D H M P S T Y Z. The token types are fixed by
 * imports/DateVocab.tokens, since DateParser tests lookahead against them as plain numbers
 * (NUMBER is 4, '+' through 'Z' are 5 to 16).
 */
lexer grammar DateLexer;

options {
    tokenVocab = DateVocab;
}

@header {
package com.minetra.xquery.datetime;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.xquery.ExprInfo;
}

@members {
    // set by DateParser.getDateParser: the expression reported with errors, and the parser whose
    // type name the error message names
    ExprInfo info;
    DateParser dp;

    /**
     * A character outside the date alphabet ends the parse with the FORG0001 error that the
     * parser raises for its own errors; nothing is skipped.
     */
    @Override
    public void reportError(RecognitionException e) {
        throw new MinetraXQueryTypeException(info, "FORG0001", "Error in " + dp.typeName + ": "
                + getErrorMessage(e, getTokenNames()));
    }
}

NUMBER : '0'..'9'+ ;
PLUS   : '+' ;
MINUS  : '-' ;
DOT    : '.' ;
COLON  : ':' ;
DAY    : 'D' ;
HOUR   : 'H' ;
MINUTE : 'M' ;
PERIOD : 'P' ;
SECOND : 'S' ;
TIME   : 'T' ;
YEAR   : 'Y' ;
ZULU   : 'Z' ;
