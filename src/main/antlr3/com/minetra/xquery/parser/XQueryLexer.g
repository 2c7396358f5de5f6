/*
 * The XQuery lexer (see XQueryParser.g). Keywords are scanned as names and retyped; the tokens
 * section also numbers the parser's imaginary nodes, so both grammars share one vocabulary.
 *
 * The token types are fixed by imports/XQueryVocab.tokens: Resolver, the AST code and
 * XQueryXMLLexer read them as plain numbers. The tree shapes built here are the ones Resolver
 * reads (see the rewrites). Direct XML content is scanned by the hand-written XQueryXMLLexer; the
 * parser switches the token source with pushXMLLexer/popXMLLexer and
 * pushXQueryLexer/popXQueryLexer (ParserBase), so no lookahead may run across a switch.
 */
lexer grammar XQueryLexer;

options {
    tokenVocab = XQueryVocab;
}

tokens {
    // imaginary nodes without a fixed number
    ARGS; ATTRS; GROUPSPEC; ORDERSPEC; PARAM; POSFILTERS;
    // keywords without a fixed number
    COPY_NAMESPACES; DECIMAL_FORMAT; INSENSITIVE; NAMESPACE_NODE; NO; NO_INHERIT;
    NO_PRESERVE; NODES; PARAGRAPH; PARAGRAPHS; SAME; SENSITIVE; TYPE; CONTEXT;
    // punctuation without a fixed number
    AT_SIGN; HASH; PRAGMA;
}

@header {
package com.minetra.xquery.parser;

import java.util.HashMap;
import java.util.Map;
}

@members {
    /** Keywords are scanned as names and retyped here; they stay usable as names (see ncname). */
    public static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();
    static {
        String[] words = {
            "after", "all", "allowing", "ancestor", "ancestor-or-self", "and", "any", "as",
            "ascending", "at", "attribute", "base-uri", "before", "boundary-space", "by", "case",
            "cast", "castable", "catch", "child", "collation", "comment", "construction", "contains",
            "content", "context", "copy", "copy-namespaces", "count", "decimal-format", "declare",
            "default", "delete", "descendant", "descendant-or-self", "descending", "diacritics",
            "different", "distance", "div", "document", "document-node", "element", "else", "empty",
            "empty-sequence", "encoding", "end", "entire", "eq", "every", "exactly", "except",
            "external", "first", "following", "following-sibling", "for", "from", "ft-option",
            "ftand", "ftnot", "ftor", "function", "ge", "greatest", "group", "gt", "idiv", "if",
            "import", "in", "inherit", "insensitive", "insert", "instance", "intersect", "into",
            "is", "item", "language", "last", "lax", "le", "least", "let", "levels", "lowercase",
            "lt", "mod", "modify", "module", "most", "namespace", "namespace-node", "ne", "next",
            "no", "no-inherit", "no-preserve", "node", "nodes", "not", "occurs", "of", "only",
            "option", "or", "order", "ordered", "ordering", "paragraph", "paragraphs", "parent",
            "phrase", "preceding", "preceding-sibling", "preserve", "previous",
            "processing-instruction", "relationship", "rename", "replace", "return",
            "revalidation", "same", "satisfies", "schema", "schema-attribute", "schema-element",
            "score", "self", "sensitive", "sentence", "sentences", "skip", "sliding", "some",
            "stable", "start", "stemming", "stop", "strict", "strip", "switch", "text", "then",
            "thesaurus", "times", "to", "treat", "try", "tumbling", "type", "typeswitch", "union",
            "unordered", "updating", "uppercase", "using", "validate", "value", "variable",
            "version", "weight", "when", "where", "wildcards", "window", "with", "without", "word",
            "words", "xquery"
        };
        int[] types = {
            AFTER, ALL, ALLOWING, ANCESTOR, ANCESTOR_OR_SELF, AND, ANY, AS,
            ASCENDING, AT, ATTRIBUTE, BASE_URI, BEFORE, BOUNDARY_SPACE, BY, CASE,
            CAST, CASTABLE, CATCH, CHILD, COLLATION, COMMENT, CONSTRUCTION, CONTAINS,
            CONTENT, CONTEXT, COPY, COPY_NAMESPACES, COUNT, DECIMAL_FORMAT, DECLARE,
            DEFAULT, DELETE, DESCENDANT, DESCENDANT_OR_SELF, DESCENDING, DIACRITICS,
            DIFFERENT, DISTANCE, DIV, DOCUMENT, DOCUMENT_NODE, ELEMENT, ELSE, EMPTY,
            EMPTY_SEQUENCE, ENCODING, END, ENTIRE, KW_EQ, EVERY, EXACTLY, EXCEPT,
            EXTERNAL, FIRST, FOLLOWING, FOLLOWING_SIBLING, FOR, FROM, FT_OPTION,
            FTAND, FTNOT, FTOR, FUNCTION, KW_GE, GREATEST, GROUP, KW_GT, IDIV, IF,
            IMPORT, IN, INHERIT, INSENSITIVE, INSERT, INSTANCE, INTERSECT, INTO,
            IS, ITEM, LANGUAGE, LAST, LAX, KW_LE, LEAST, LET, LEVELS, LOWERCASE,
            KW_LT, MOD, MODIFY, MODULE, MOST, NAMESPACE, NAMESPACE_NODE, KW_NE, NEXT,
            NO, NO_INHERIT, NO_PRESERVE, NODE, NODES, NOT, OCCURS, OF, ONLY,
            OPTION, OR, ORDER, ORDERED, ORDERING, PARAGRAPH, PARAGRAPHS, PARENT,
            PHRASE, PRECEDING, PRECEDING_SIBLING, PRESERVE, PREVIOUS,
            PROCESSING_INSTRUCTION, RELATIONSHIP, RENAME, REPLACE, RETURN,
            REVALIDATION, SAME, SATISFIES, SCHEMA, SCHEMA_ATTRIBUTE, SCHEMA_ELEMENT,
            SCORE, SELF, SENSITIVE, SENTENCE, SENTENCES, SKIP, SLIDING, SOME,
            STABLE, START, STEMMING, STOP, STRICT, STRIP, SWITCH, TEXT, THEN,
            THESAURUS, TIMES, TO, TREAT, TRY, TUMBLING, TYPE, TYPESWITCH, UNION,
            UNORDERED, UPDATING, UPPERCASE, USING, VALIDATE, VALUE, VARIABLE,
            VERSION, WEIGHT, WHEN, WHERE, WILDCARDS, WINDOW, WITH, WITHOUT, WORD,
            WORDS, XQUERY
        };
        for (int i = 0; i < words.length; i++) {
            KEYWORDS.put(words[i], types[i]);
        }
    }
}

// ---------------------------------------------------------------------------------------------
// lexer (the XML lexer scans direct element content, see XQueryXMLLexer)

LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
LCURLY : '{' ;
RCURLY : '}' ;
COMMA : ',' ;
SEMICOLON : ';' ;
COLONCOLON : '::' ;
COLON_EQ : ':=' ;
COLON : ':' ;
DOLLAR : '$' ;
DOTDOT : '..' ;
DOT : '.' ;
SLASHSLASH : '//' ;
SLASH : '/' ;
STAR : '*' ;
PLUS : '+' ;
MINUS : '-' ;
QMARK : '?' ;
EQ : '=' ;
NE : '!=' ;
SIMPLE_MAP : '!' ;
LE : '<=' ;
NODE_BEFORE : '<<' ;
LT : '<' ;
GE : '>=' ;
NODE_AFTER : '>>' ;
GT : '>' ;
VBAR : '|' ;
PERCENT : '%' ;
HASH : '#' ;
AT_SIGN : '@' ;

DirCommentConstructor : '<!--' ( options {greedy=false;} : . )* '-->' ;

DirPIConstructor : '<?' ( options {greedy=false;} : . )* '?>' ;

PRAGMA : '(#' ( options {greedy=false;} : . )* '#)' ;

XQueryComment : CommentBody { $channel = HIDDEN; } ;

fragment CommentBody : '(:' ( options {greedy=false;} : CommentBody | . )* ':)' ;

S : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;

IntegerLiteral
    : Digits
      ( '.' Digits? { $type = DecimalLiteral; } )?
      ( ('e' | 'E') ('+' | '-')? Digits { $type = DoubleLiteral; } )?
    ;

DecimalLiteral
    : '.' Digits ( ('e' | 'E') ('+' | '-')? Digits { $type = DoubleLiteral; } )?
    ;

fragment Digits : '0'..'9'+ ;

// the text is the value: quotes dropped, doubled quotes and references resolved
StringLiteral
@init { clearText(); }
    : ( '"'
        ( '""' { append('"'); }
        | Reference
        | ~('"' | '&') { append(); }
        )*
        '"'
      | '\''
        ( '\'\'' { append('\''); }
        | Reference
        | ~('\'' | '&') { append(); }
        )*
        '\''
      )
      { setText(); }
    ;

fragment Reference
    : '&lt;' { append('<'); }
    | '&gt;' { append('>'); }
    | '&amp;' { append('&'); }
    | '&quot;' { append('"'); }
    | '&apos;' { append('\''); }
    | '&#x' { markRefStart(); } ('0'..'9' | 'a'..'f' | 'A'..'F')+ ';' { appendHex(); }
    | '&#' { markRefStart(); } ('0'..'9')+ ';' { appendDecimal(); }
    ;

NCName
    : { markNCNameStart(); } NameStartChar NameChar*
      {
          checkXmlName();
          Integer keyword = KEYWORDS.get(getText());
          if (keyword != null) {
              $type = keyword;
          }
      }
    ;

fragment NameStartChar
    : 'A'..'Z' | '_' | 'a'..'z' | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\u02FF'
    | '\u0370'..'\u037D' | '\u037F'..'\u1FFF' | '\u200C'..'\u200D' | '\u2070'..'\u218F'
    | '\u2C00'..'\u2FEF' | '\u3001'..'\uD7FF' | '\uF900'..'\uFDCF' | '\uFDF0'..'\uFFFD'
    ;

fragment NameChar
    : NameStartChar | '-' | '.' | '0'..'9' | '\u00B7' | '\u0300'..'\u036F' | '\u203F'..'\u2040'
    ;
