/*
 * The XPath lexer for XPathParser. The token types are fixed by imports/XPathVocab.tokens, since
 * XPathParser compares lookahead against them as plain numbers (AND is 4 ... UNION is 36).
 *
 * Names are scanned as NCNAME and a star as STAR; XPathTokenFilter applies the lexical rules of
 * XPath (section 3.7) afterwards and retypes them as operator names (AND, OR, DIV, MOD),
 * MULTIPLY, FUNCNAME or NODETYPE. Whitespace goes to the hidden channel.
 */
lexer grammar XPathLexer;

options {
    tokenVocab = XPathVocab;
}

@header {
package com.minetra.xpath.parser;
}

SLASHSLASH : '//' ;
SLASH      : '/' ;
UNION      : '|' ;
PLUS       : '+' ;
MINUS      : '-' ;
EQ         : '=' ;
NE         : '!=' ;
LE         : '<=' ;
LT         : '<' ;
GE         : '>=' ;
GT         : '>' ;
LPAREN     : '(' ;
RPAREN     : ')' ;
LBRACKET   : '[' ;
RBRACKET   : ']' ;
AT         : '@' ;
COMMA      : ',' ;
DOLLAR     : '$' ;
STAR       : '*' ;
COLONCOLON : '::' ;
COLON      : ':' ;

// "." and ".." are steps; a dot followed by a digit starts a number
DOTDOT     : '..' ;
NUMBER     : DIGITS ('.' DIGITS?)? | '.' DIGITS ;
DOT        : '.' ;

// the text keeps its quotes (Literal strips them)
LITERAL    : '"' (~'"')* '"' | '\'' (~'\'')* '\'' ;

NCNAME     : NAMESTART NAMECHAR* ;

WS         : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

fragment DIGITS : '0'..'9'+ ;

fragment NAMESTART
    : 'a'..'z' | 'A'..'Z' | '_'
    | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\u02FF' | '\u0370'..'\u037D'
    | '\u037F'..'\u1FFF' | '\u200C'..'\u200D' | '\u2070'..'\u218F' | '\u2C00'..'\u2FEF'
    | '\u3001'..'\uD7FF' | '\uF900'..'\uFDCF' | '\uFDF0'..'\uFFFD'
    ;

fragment NAMECHAR
    : NAMESTART | '-' | '.' | '0'..'9' | '\u00B7' | '\u0300'..'\u036F' | '\u203F'..'\u2040'
    ;
