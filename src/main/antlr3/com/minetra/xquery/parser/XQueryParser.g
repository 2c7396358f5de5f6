/*
 * XQuery 3.0 with the full-text and update extensions, as far as Resolver translates them.
 *
 * The token types are fixed by imports/XQueryVocab.tokens: Resolver, the AST code and
 * XQueryXMLLexer read them as plain numbers. The tree shapes built here are the ones Resolver
 * reads (see the rewrites). Direct XML content is scanned by the hand-written XQueryXMLLexer; the
 * parser switches the token source with pushXMLLexer/popXMLLexer and
 * pushXQueryLexer/popXQueryLexer (ParserBase), so no lookahead may run across a switch.
 */
parser grammar XQueryParser;

options {
    output = AST;
    ASTLabelType = UntypedTree;
    tokenVocab = XQueryLexer;
    superClass = ParserBase;
}

@header {
package com.minetra.xquery.parser;

import java.util.ArrayList;
import java.util.List;
}

@members {
    /** The token types a name may have: NCName and every keyword. */
    private static final java.util.BitSet NAME_TYPES = new java.util.BitSet();
    /** Names that start a kind test when '(' follows; they are no function names. */
    private static final java.util.BitSet KIND_TEST_NAMES = new java.util.BitSet();
    static {
        NAME_TYPES.set(NCName);
        for (int t : XQueryLexer.KEYWORDS.values()) {
            NAME_TYPES.set(t);
        }
        for (int t : new int[] {ATTRIBUTE, COMMENT, DOCUMENT_NODE, ELEMENT, EMPTY_SEQUENCE, ITEM,
                NODE, PROCESSING_INSTRUCTION, SCHEMA_ATTRIBUTE, SCHEMA_ELEMENT, TEXT, NAMESPACE_NODE}) {
            KIND_TEST_NAMES.set(t);
        }
    }

    private static boolean isName(int t) {
        return t >= 0 && NAME_TYPES.get(t);
    }

    private boolean isKindTest() {
        return KIND_TEST_NAMES.get(Math.max(input.LA(1), 0)) && input.LA(2) == LPAREN;
    }

    private boolean isAxis() {
        switch (input.LA(1)) {
        case CHILD: case DESCENDANT: case ATTRIBUTE: case SELF: case DESCENDANT_OR_SELF:
        case FOLLOWING_SIBLING: case FOLLOWING: case PARENT: case ANCESTOR:
        case PRECEDING_SIBLING: case PRECEDING: case ANCESTOR_OR_SELF:
            return input.LA(2) == COLONCOLON;
        default:
            return false;
        }
    }

    /**
     * True when the step at LA(1) is a primary (filter) expression, false for an axis step.
     * A '<' ends the look: the token after it belongs to the XML lexer.
     */
    private boolean isFilterStart() {
        int t = input.LA(1);
        switch (t) {
        case IntegerLiteral: case DecimalLiteral: case DoubleLiteral: case StringLiteral:
        case DOLLAR: case LPAREN: case DOT: case LT: case DirCommentConstructor:
        case DirPIConstructor: case PERCENT:
            return true;
        default:
            break;
        }
        if (!isName(t)) {
            return false;
        }
        int t2 = input.LA(2);
        if (t2 == COLON) {
            return isName(input.LA(3)) && (input.LA(4) == LPAREN || input.LA(4) == HASH);
        }
        if (t2 == LPAREN) {
            return !KIND_TEST_NAMES.get(t) && t != IF && t != SWITCH && t != TYPESWITCH;
        }
        if (t2 == HASH) {
            return true;
        }
        switch (t) {
        case DOCUMENT: case TEXT: case COMMENT: case ORDERED: case UNORDERED:
            return t2 == LCURLY;
        case ELEMENT: case ATTRIBUTE: case PROCESSING_INSTRUCTION: case NAMESPACE:
            if (t2 == LCURLY) {
                return true;
            }
            if (isName(t2)) {
                int t3 = input.LA(3);
                return t3 == LCURLY || t3 == COLON && isName(input.LA(4)) && input.LA(5) == LCURLY;
            }
            return false;
        default:
            return false;
        }
    }

    /** True when a token of this type can start a relative path after a leading '/'. */
    private static boolean startsStep(int t) {
        switch (t) {
        case IntegerLiteral: case DecimalLiteral: case DoubleLiteral: case StringLiteral:
        case DOLLAR: case LPAREN: case DOT: case DOTDOT: case STAR: case AT_SIGN:
            return true;
        default:
            return isName(t);
        }
    }

    private boolean isPrologDeclStart() {
        int t = input.LA(1);
        if (t == IMPORT) {
            int t2 = input.LA(2);
            return t2 == SCHEMA || t2 == MODULE;
        }
        if (t != DECLARE) {
            return false;
        }
        switch (input.LA(2)) {
        case BOUNDARY_SPACE: case DEFAULT: case BASE_URI: case CONSTRUCTION: case ORDERING:
        case COPY_NAMESPACES: case NAMESPACE: case OPTION: case FT_OPTION: case REVALIDATION:
        case VARIABLE: case FUNCTION: case UPDATING: case PERCENT:
            return true;
        default:
            return false;
        }
    }

    private XQToken xq(Token t) {
        return (XQToken) t;
    }

    private UntypedTree node(int type, Token from, String text) {
        return (UntypedTree) adaptor.create(type, from, text);
    }

    /**
     * Builds ^(PATH first steps...): a leading '/' or '//' gives ROOT first, a leading axis step
     * the context item variable, a leading filter expression itself. A later filter step is wrapped in
     * EXPR, and every '//' adds a descendant-or-self::node() step.
     */
    private Object buildPath(Token start, Token lead, List<Object> steps, List<Boolean> axes,
            List<Token> seps) {
        if (lead == null && steps.size() == 1 && !axes.get(0)) {
            return steps.get(0);
        }
        UntypedTree path = node(PATH, start, "PATH");
        int first = 0;
        if (lead != null) {
            adaptor.addChild(path, node(ROOT, lead, lead.getText()));
            if (lead.getType() == SLASHSLASH) {
                adaptor.addChild(path, descendantOrSelf(lead));
            }
        } else if (axes.get(0)) {
            adaptor.addChild(path, node(VAR, start, super.CONTEXT_ITEM));
        } else {
            adaptor.addChild(path, steps.get(0));
            first = 1;
        }
        for (int i = first; i < steps.size(); i++) {
            Token sep = seps.get(i);
            if (sep != null && sep.getType() == SLASHSLASH) {
                adaptor.addChild(path, descendantOrSelf(sep));
            }
            if (axes.get(i)) {
                adaptor.addChild(path, steps.get(i));
            } else {
                UntypedTree wrap = node(EXPR, ((UntypedTree) steps.get(i)).getToken(), "EXPR");
                adaptor.addChild(wrap, steps.get(i));
                adaptor.addChild(path, wrap);
            }
        }
        return path;
    }

    private UntypedTree descendantOrSelf(Token from) {
        UntypedTree step = node(DESCENDANT_OR_SELF, from, "descendant-or-self");
        adaptor.addChild(step, node(NODE, from, "node"));
        return step;
    }

    /** One binding a node: ^(SOME var type in ^(SOME ... satisfies)). */
    private Object nestQuantified(Token keyword, List bindings, Object satisfies) {
        Object inner = satisfies;
        for (int i = bindings.size() - 1; i >= 0; i--) {
            UntypedTree q = node(keyword.getType(), keyword, keyword.getText());
            adaptor.addChild(q, bindings.get(i));
            adaptor.addChild(q, inner);
            inner = q;
        }
        return inner;
    }

    /** Nested pragmas: ^(PRAGMA_EXPR name content ^(PRAGMA_EXPR ... expr)). */
    private Object nestPragmas(List<Token> pragmas, Object expr) {
        Object inner = expr;
        for (int i = pragmas.size() - 1; i >= 0; i--) {
            Token p = pragmas.get(i);
            UntypedTree e = node(PRAGMA_EXPR, p, p.getText());
            adaptor.addChild(e, node(QNAME, p, extractPragmaQName(p.getText())));
            adaptor.addChild(e, node(StringLiteral, p, extractPragmaContent(p.getText())));
            adaptor.addChild(e, inner);
            inner = e;
        }
        return inner;
    }

    private void checkEndTag(UntypedTree start, UntypedTree end) {
        if (!start.getText().equals(end.getText())) {
            error(end.getToken(), "end tag </" + end.getText() + "> does not match start tag <"
                    + start.getText() + ">");
        }
    }
}

// ---------------------------------------------------------------------------------------------
// modules and prolog

module
    : versionDecl? m=moduleBody EOF -> $m
    ;

moduleBody
    : libraryModule
    | mainModule
    ;

versionDecl
    : {input.LA(1) == XQUERY && (input.LA(2) == VERSION || input.LA(2) == ENCODING)}?=>
      XQUERY (VERSION StringLiteral)? (ENCODING StringLiteral)? SEMICOLON ->
    ;

libraryModule
    : {input.LA(1) == MODULE && input.LA(2) == NAMESPACE}?=>
      MODULE NAMESPACE p=ncname EQ u=StringLiteral SEMICOLON prolog
      -> ^(MODULE ^(NAMESPACE $p $u) prolog)
    ;

mainModule
    : prolog queryBody -> ^(XQUERY[$start, "XQUERY"] prolog queryBody)
    ;

prolog
    : ( {isPrologDeclStart()}?=> prologDecl SEMICOLON )* -> ^(PROLOG["PROLOG"] prologDecl*)
    ;

prologDecl
    : DECLARE
      ( BOUNDARY_SPACE (m=PRESERVE | m=STRIP) -> ^(BOUNDARY_SPACE $m)
      | DEFAULT
        ( COLLATION u=StringLiteral -> ^(COLLATION $u)
        | ORDER EMPTY (GREATEST {emptyOrderGreatest = true;} | LEAST {emptyOrderGreatest = false;})
          {checkDuplicateEmptyOrderDecl(xq($DEFAULT));} ->
        | ELEMENT NAMESPACE u=StringLiteral -> ^(NAMESPACE ELEMENT $u)
        | FUNCTION NAMESPACE u=StringLiteral -> ^(NAMESPACE FUNCTION $u)
        | DECIMAL_FORMAT decimalFormatProperty* ->
        )
      | BASE_URI u=StringLiteral -> ^(BASE_URI $u)
      | CONSTRUCTION (m=PRESERVE | m=STRIP) -> ^(CONSTRUCTION $m)
      | ORDERING (m=ORDERED | m=UNORDERED) -> ^(ORDERING $m)
      | COPY_NAMESPACES (PRESERVE | NO_PRESERVE) COMMA (INHERIT | NO_INHERIT) ->
      | NAMESPACE p=ncname EQ u=StringLiteral -> ^(NAMESPACE $p $u)
      | OPTION q=qname ov=StringLiteral -> ^(OPTION $q $ov)
      | FT_OPTION o=ftMatchOptions -> ^(FT_OPTION EXPR["EXPR"] $o)
      | REVALIDATION (m=STRICT | m=LAX | m=SKIP) -> ^(REVALIDATION $m)
      | UPDATING f=functionDecl[true] -> ^(ANNOTATED[$DECLARE] ANNOTATIONS["ANNOTATIONS"] $f)
      | a=annotations
        ( v=varDecl -> ^(ANNOTATED[$DECLARE] $a $v)
        | f=functionDecl[false] -> ^(ANNOTATED[$DECLARE] $a $f)
        )
      )
    | IMPORT
      ( SCHEMA
        ( NAMESPACE p=ncname EQ u=StringLiteral h=locationHints
          -> ^(SCHEMA ^(NAMESPACE $p $u) $h)
        | DEFAULT ELEMENT NAMESPACE u=StringLiteral h=locationHints
          -> ^(SCHEMA ^(NAMESPACE ELEMENT $u) $h)
        | u=StringLiteral h=locationHints -> ^(SCHEMA $u $h)
        )
      | MODULE
        ( NAMESPACE p=ncname EQ u=StringLiteral h=locationHints
          -> ^(MODULE ^(NAMESPACE $p $u) $h)
        | u=StringLiteral h=locationHints -> ^(MODULE $u $h)
        )
      )
    ;

decimalFormatProperty
    : ncname EQ StringLiteral
    ;

locationHints
    : ( AT h+=StringLiteral (COMMA h+=StringLiteral)* )? -> ^(AT["at"] $h*)
    ;

annotations
    : annotation* -> ^(ANNOTATIONS["ANNOTATIONS"] annotation*)
    ;

annotation
    : PERCENT q=qname ( LPAREN l+=literal (COMMA l+=literal)* RPAREN )?
      -> ^(ANNOTATION[$PERCENT] $q $l*)
    ;

varDecl
    : VARIABLE DOLLAR q=qname t=optType
      ( COLON_EQ e=exprSingle -> ^(VARIABLE VAR[$DOLLAR, $q.text] $t $e)
      | EXTERNAL (COLON_EQ d=exprSingle)? -> ^(VARIABLE VAR[$DOLLAR, $q.text] $t $d? EXTERNAL)
      )
    ;

functionDecl[boolean updating]
    : FUNCTION q=qname LPAREN p=paramList? RPAREN t=optType (b=enclosedExpr | x=EXTERNAL)
      -> {updating}? ^(FUNCTION $q $t ^(PARAMS[$LPAREN] $p?) $b? $x? UPDATING["updating"])
      -> ^(FUNCTION $q $t ^(PARAMS[$LPAREN] $p?) $b? $x?)
    ;

paramList
    : param (COMMA! param)*
    ;

param
    : DOLLAR q=qname t=optType -> ^(PARAM[$DOLLAR] VAR[$DOLLAR, $q.text] $t)
    ;

queryBody
    : expr
    ;

// ---------------------------------------------------------------------------------------------
// expressions

expr
    : e+=exprSingle (COMMA e+=exprSingle)*
      -> {$e.size() == 1}? $e
      -> ^(EXPR[$start, "EXPR"] $e+)
    ;

exprSingle
options {k=1;}
    : {(input.LA(1) == FOR && (input.LA(2) == DOLLAR || input.LA(2) == TUMBLING
            || input.LA(2) == SLIDING))
        || (input.LA(1) == LET && (input.LA(2) == DOLLAR || input.LA(2) == SCORE))}?=> flworExpr
    | {(input.LA(1) == SOME || input.LA(1) == EVERY) && input.LA(2) == DOLLAR}?=> quantifiedExpr
    | {input.LA(1) == TYPESWITCH && input.LA(2) == LPAREN}?=> typeswitchExpr
    | {input.LA(1) == SWITCH && input.LA(2) == LPAREN}?=> switchExpr
    | {input.LA(1) == IF && input.LA(2) == LPAREN}?=> ifExpr
    | {input.LA(1) == TRY && input.LA(2) == LCURLY}?=> tryCatchExpr
    | {input.LA(1) == INSERT && (input.LA(2) == NODE || input.LA(2) == NODES)}?=> insertExpr
    | {input.LA(1) == DELETE && (input.LA(2) == NODE || input.LA(2) == NODES)}?=> deleteExpr
    | {input.LA(1) == RENAME && input.LA(2) == NODE}?=> renameExpr
    | {input.LA(1) == REPLACE && (input.LA(2) == NODE || input.LA(2) == VALUE)}?=> replaceExpr
    | {input.LA(1) == COPY && input.LA(2) == DOLLAR}?=> transformExpr
    | orExpr
    ;

// FLWOR: ^(FLWOR clause... return)
flworExpr
    : initialClause intermediateClause* RETURN r=exprSingle
      -> ^(FLWOR[$start, "FLWOR"] initialClause intermediateClause* $r)
    ;

initialClause
options {k=1;}
    : {input.LA(2) == TUMBLING || input.LA(2) == SLIDING}?=> windowClause
    | forClause
    | letClause
    ;

intermediateClause
options {k=1;}
    : {input.LA(1) == FOR && (input.LA(2) == TUMBLING || input.LA(2) == SLIDING)}?=> windowClause
    | forClause
    | letClause
    | whereClause
    | groupByClause
    | orderByClause
    | countClause
    ;

forClause
    : f=FOR! forBinding[$f] (COMMA! forBinding[$f])*
    ;

forBinding[Token f]
    : DOLLAR q=qname t=optType (a=ALLOWING EMPTY)? p=positionalVar? s=ftScoreVar? IN e=exprSingle
      -> ^(FOR[$f] VAR[$DOLLAR, $q.text] $t $a? $p? $s? $e)
    ;

positionalVar
    : AT DOLLAR q=qname -> ^(AT VAR[$DOLLAR, $q.text])
    ;

ftScoreVar
    : SCORE DOLLAR q=qname -> ^(SCORE VAR[$DOLLAR, $q.text])
    ;

letClause
    : l=LET! letBinding[$l] (COMMA! letBinding[$l])*
    ;

letBinding[Token l]
    : DOLLAR q=qname t=optType COLON_EQ e=exprSingle -> ^(LET[$l] VAR[$DOLLAR, $q.text] $t $e)
    | SCORE DOLLAR q=qname COLON_EQ e=exprSingle -> ^(LET[$l] SCORE VAR[$DOLLAR, $q.text] $e)
    ;

windowClause
    : FOR (k=TUMBLING | k=SLIDING) WINDOW DOLLAR q=qname t=typeDecl? IN e=exprSingle
      s=windowStart w=windowEnd?
      -> ^(WINDOW $k VAR[$DOLLAR, $q.text] $t? $e $s $w?)
    ;

windowStart
    : START windowVars WHEN exprSingle -> ^(START windowVars? exprSingle)
    ;

windowEnd
    : ONLY END windowVars WHEN exprSingle -> ^(END ONLY windowVars? exprSingle)
    | END windowVars WHEN exprSingle -> ^(END windowVars? exprSingle)
    ;

windowVars
    : windowCurrent? positionalVar? windowPrevious? windowNext?
    ;

windowCurrent
    : DOLLAR q=qname -> VAR[$DOLLAR, $q.text]
    ;

windowPrevious
    : PREVIOUS DOLLAR q=qname -> ^(PREVIOUS VAR[$DOLLAR, $q.text])
    ;

windowNext
    : NEXT DOLLAR q=qname -> ^(NEXT VAR[$DOLLAR, $q.text])
    ;

whereClause
    : WHERE exprSingle -> ^(WHERE exprSingle)
    ;

groupByClause
    : GROUP BY groupingSpec (COMMA groupingSpec)* -> ^(GROUP groupingSpec+)
    ;

groupingSpec
    : DOLLAR q=qname (t=typeDecl? a=COLON_EQ e=exprSingle)? (c=COLLATION u=StringLiteral)?
      -> ^(GROUPSPEC[$DOLLAR] VAR[$DOLLAR, $q.text] $t? $a? $e? $c? $u?)
    ;

orderByClause
    : s=STABLE? ORDER BY orderSpec (COMMA orderSpec)* -> ^(ORDER $s? orderSpec+)
    ;

orderSpec
    : e=exprSingle d=orderDirection m=orderEmpty (COLLATION u=StringLiteral)?
      -> ^(ORDERSPEC[$start, "ORDERSPEC"] $e $d $m ^(COLLATION $u)?)
    ;

orderDirection
    : ASCENDING
    | DESCENDING
    | -> ASCENDING["ascending"]
    ;

orderEmpty
    : EMPTY g=GREATEST -> $g
    | EMPTY l=LEAST -> $l
    | -> {emptyOrderGreatest}? GREATEST["greatest"]
      -> LEAST["least"]
    ;

countClause
    : COUNT DOLLAR q=qname -> ^(COUNT VAR[$DOLLAR, $q.text])
    ;

quantifiedExpr
    : (k=SOME | k=EVERY) b+=quantBinding (COMMA b+=quantBinding)* SATISFIES s=exprSingle
      -> {nestQuantified($k, $b, $s.tree)}
    ;

quantBinding
    : DOLLAR q=qname t=optType IN e=exprSingle -> VAR[$DOLLAR, $q.text] $t $e
    ;

typeswitchExpr
    : TYPESWITCH LPAREN e=expr RPAREN c+=caseClause+ DEFAULT v=defaultVar? RETURN d=exprSingle
      -> ^(TYPESWITCH $e $c+ ^(DEFAULT $v? $d))
    ;

caseClause
    : CASE v=caseVar? t=sequenceType (VBAR sequenceType)* RETURN e=exprSingle
      -> ^(CASE $v? $t $e)
    ;

caseVar
    : DOLLAR q=qname AS -> VAR[$DOLLAR, $q.text]
    ;

defaultVar
    : DOLLAR q=qname -> VAR[$DOLLAR, $q.text]
    ;

switchExpr
    : SWITCH LPAREN e=expr RPAREN c+=switchCase+ DEFAULT RETURN d=exprSingle
      -> ^(SWITCH $e $c+ $d)
    ;

switchCase
    : (CASE o+=exprSingle)+ RETURN r=exprSingle -> ^(CASE $o+ $r)
    ;

ifExpr
    : IF LPAREN c=expr RPAREN THEN t=exprSingle ELSE e=exprSingle -> ^(IF $c $t $e)
    ;

tryCatchExpr
    : TRY t=enclosedExpr c+=catchClause+ -> ^(TRY ^(EXPR[$TRY, "EXPR"] $t) $c+)
    ;

catchClause
    : CATCH n+=nameTest (VBAR n+=nameTest)* e=enclosedExpr -> ^(CATCH $n+ $e)
    ;

// updates
insertExpr
    : INSERT (NODE | NODES) s=exprSingle l=insertLocation t=exprSingle -> ^(INSERT $l $t $s)
    ;

insertLocation
    : AS FIRST INTO -> FIRST
    | AS LAST INTO -> LAST
    | INTO
    | AFTER
    | BEFORE
    ;

deleteExpr
    : DELETE (NODE | NODES) e=exprSingle -> ^(DELETE $e)
    ;

replaceExpr
    : REPLACE (v=VALUE OF)? NODE t=exprSingle WITH e=exprSingle -> ^(REPLACE $t $e $v?)
    ;

renameExpr
    : RENAME NODE t=exprSingle AS n=exprSingle -> ^(RENAME $t $n)
    ;

transformExpr
    : COPY c+=copyBinding (COMMA c+=copyBinding)* MODIFY m=exprSingle RETURN r=exprSingle
      -> ^(TRANSFORM[$COPY] $c+ $m $r)
    ;

copyBinding
    : DOLLAR q=qname COLON_EQ e=exprSingle -> ^(COPY[$DOLLAR] VAR[$DOLLAR, $q.text] $e)
    ;

// operators
orExpr
    : e+=andExpr (o=OR e+=andExpr)*
      -> {$e.size() == 1}? $e
      -> ^(OR[$o] $e+)
    ;

andExpr
    : e+=comparisonExpr (o=AND e+=comparisonExpr)*
      -> {$e.size() == 1}? $e
      -> ^(AND[$o] $e+)
    ;

comparisonExpr
    : a=ftContainsExpr
      ( o=compOp b=ftContainsExpr -> ^($o $a $b)
      | -> $a
      )
    ;

compOp
    : EQ | NE | LT | LE | GT | GE
    | KW_EQ | KW_NE | KW_LT | KW_LE | KW_GT | KW_GE
    | IS | NODE_BEFORE | NODE_AFTER
    ;

ftContainsExpr
    : a=rangeExpr
      ( CONTAINS TEXT s=ftSelection -> ^(FTCONTAINS[$CONTAINS] $a $s)
      | -> $a
      )
    ;

rangeExpr
    : a=additiveExpr
      ( TO b=additiveExpr -> ^(TO $a $b)
      | -> $a
      )
    ;

additiveExpr
    : (a=multiplicativeExpr -> $a)
      ( (o=PLUS | o=MINUS) b=multiplicativeExpr -> ^($o $additiveExpr $b) )*
    ;

multiplicativeExpr
    : (a=unionExpr -> $a)
      ( o=multiplicativeOp b=unionExpr -> ^($o $multiplicativeExpr $b) )*
    ;

multiplicativeOp
    : STAR
    | (o=DIV | o=IDIV | o=MOD) {checkWSBeforeOp(xq($o));}
    ;

unionExpr
    : (a=intersectExceptExpr -> $a)
      ( (o=UNION | o=VBAR) b=intersectExceptExpr -> ^(UNION[$o] $unionExpr $b) )*
    ;

intersectExceptExpr
    : (a=instanceofExpr -> $a)
      ( (o=INTERSECT | o=EXCEPT) b=instanceofExpr -> ^($o $intersectExceptExpr $b) )*
    ;

instanceofExpr
    : a=treatExpr
      ( INSTANCE OF t=sequenceType -> ^(INSTANCE $a $t)
      | -> $a
      )
    ;

treatExpr
    : a=castableExpr
      ( TREAT AS t=sequenceType -> ^(TREAT $a $t)
      | -> $a
      )
    ;

castableExpr
    : a=castExpr
      ( CASTABLE AS t=singleType -> ^(CASTABLE $a $t)
      | -> $a
      )
    ;

castExpr
    : a=unaryExpr
      ( CAST AS t=singleType -> ^(CAST $a $t)
      | -> $a
      )
    ;

singleType
    : qname QMARK?
    ;

unaryExpr
    : MINUS u=unaryExpr -> ^(UNARY_MINUS[$MINUS] $u)
    | PLUS u=unaryExpr -> ^(UNARY_PLUS[$PLUS] $u)
    | valueExpr
    ;

valueExpr
options {k=1;}
    : {input.LA(1) == VALIDATE && (input.LA(2) == LCURLY || input.LA(2) == LAX
        || input.LA(2) == STRICT)}?=> validateExpr
    | extensionExpr
    | pathExpr
    ;

validateExpr
    : VALIDATE m=validationMode e=enclosedExpr -> ^(VALIDATE $m $e)
    ;

validationMode
    : LAX
    | STRICT
    | -> STRICT["strict"]
    ;

extensionExpr
@init { List<Token> pragmas = new ArrayList<Token>(); }
    : (p=PRAGMA {pragmas.add($p);})+ e=enclosedExpr -> {nestPragmas(pragmas, $e.tree)}
    ;

// paths: ^(PATH first step...), see buildPath
pathExpr
options {k=1;}
    : s=SLASH
      ( {startsStep(input.LA(1))}?=> r=relativePathExpr[$s] -> $r
      | -> ROOT[$s]
      )
    | d=SLASHSLASH r=relativePathExpr[$d] -> $r
    | r=relativePathExpr[null] -> $r
    ;

relativePathExpr[Token lead]
@init {
    List<Object> steps = new ArrayList<Object>();
    List<Boolean> axes = new ArrayList<Boolean>();
    List<Token> seps = new ArrayList<Token>();
}
    : s=stepExpr {steps.add($s.tree); axes.add($s.axis); seps.add(null);}
      ( (sep=SLASH | sep=SLASHSLASH) s2=stepExpr
        {steps.add($s2.tree); axes.add($s2.axis); seps.add($sep);}
      )*
      -> {buildPath($start, lead, steps, axes, seps)}
    ;

stepExpr returns [boolean axis]
options {k=1;}
    : {isFilterStart()}?=> postfixExpr {$axis = false;}
    | axisStep {$axis = true;}
    ;

axisStep
    : h=stepHead p+=predicate* -> $h $p*
    ;

stepHead
options {k=1;}
    : {isAxis()}?=> a=axisName COLONCOLON n=nodeTest -> ^($a $n)
    | AT_SIGN n=nodeTest -> ^(ATTRIBUTE[$AT_SIGN, "attribute"] $n)
    | DOTDOT -> ^(PARENT[$DOTDOT, "parent"] NODE[$DOTDOT, "node"])
    | n=nodeTest
      -> {$n.tree.getType() == ATTRIBUTE || $n.tree.getType() == SCHEMA_ATTRIBUTE}?
         ^(ATTRIBUTE[$start, "attribute"] $n)
      -> ^(CHILD[$start, "child"] $n)
    ;

axisName
    : CHILD | DESCENDANT | ATTRIBUTE | SELF | DESCENDANT_OR_SELF | FOLLOWING_SIBLING
    | FOLLOWING | PARENT | ANCESTOR | PRECEDING_SIBLING | PRECEDING | ANCESTOR_OR_SELF
    ;

nodeTest
options {k=1;}
    : {isKindTest()}?=> kindTest
    | nameTest
    ;

nameTest
    : s=STAR
      ( {input.LA(1) == COLON}?=> COLON l=ncname -> QNAME[$s, "*:" + $l.text]
      | -> QNAME[$s, "*"]
      )
    | p=ncname
      ( {input.LA(1) == COLON && input.LA(2) == STAR}?=> COLON STAR -> QNAME[$p.start, $p.text + ":*"]
      | {input.LA(1) == COLON}?=> c=COLON l=ncname
        {qNameCheck(xq($p.start), xq($c), xq($l.start));}
        -> QNAME[$p.start, $p.text + ":" + $l.text]
      | -> QNAME[$p.start, $p.text]
      )
    ;

predicate
    : LBRACKET e=expr RBRACKET -> ^(PREDICATE[$LBRACKET] $e)
    ;

postfixExpr
    : (p=primaryExpr -> $p)
      ( LBRACKET e=expr RBRACKET -> ^(PREDICATE[$LBRACKET] $postfixExpr $e)
      | a=argumentList -> ^(DYNAMIC_FUNCTION_CALL[$a.start] $postfixExpr $a)
      )*
    ;

argumentList
    : LPAREN (a+=exprSingle (COMMA a+=exprSingle)*)? RPAREN -> ^(ARGS[$LPAREN] $a*)
    ;

primaryExpr
options {k=1;}
    : literal
    | DOLLAR q=qname -> VAR[$DOLLAR, $q.text]
    | LPAREN
      ( RPAREN -> EXPR[$LPAREN, "EXPR"]
      | e=expr RPAREN -> $e
      )
    | DOT -> VAR[$DOT, super.CONTEXT_ITEM]
    | directConstructor
    | {isName(input.LA(1)) && input.LA(2) == LCURLY}?=> computedConstructor
    | {(input.LA(1) == ELEMENT || input.LA(1) == ATTRIBUTE || input.LA(1) == NAMESPACE
        || input.LA(1) == PROCESSING_INSTRUCTION) && isName(input.LA(2))}?=> computedConstructor
    | {input.LA(1) == FUNCTION || input.LA(1) == PERCENT}?=> inlineFunction
    | {isName(input.LA(1)) && (input.LA(2) == HASH
        || input.LA(2) == COLON && input.LA(4) == HASH)}?=> namedFunctionRef
    | functionCall
    ;

literal
    : IntegerLiteral | DecimalLiteral | DoubleLiteral | StringLiteral
    ;

functionCall
    : q=qname a=argumentList -> ^(FUNCTION_CALL[$q.start, $q.text] $a)
    ;

namedFunctionRef
    : q=qname HASH n=IntegerLiteral -> ^(NAMED_FUNCTION_REF[$q.start, $q.text] $q $n)
    ;

inlineFunction
    : a=annotations FUNCTION LPAREN p=paramList? RPAREN t=optType b=enclosedExpr
      -> ^(INLINE_FUNCTION[$FUNCTION] $a ^(PARAMS[$LPAREN] $p?) $t $b)
    ;

enclosedExpr
    : LCURLY RCURLY -> EXPR[$LCURLY, "EXPR"]
    | LCURLY e=expr RCURLY -> $e
    ;

// constructors
directConstructor
    : l=LT {pushXMLLexer();} e=dirElemBody[$l] {popXMLLexer();} -> $e
    | c=DirCommentConstructor
      -> ^(COMP_COMMENT[$c] StringLiteral[$c, extractCommentContent(xq($c))])
    | p=DirPIConstructor
      -> ^(PROCESSING_INSTRUCTION[$p] NCName[$p, extractPINCName(xq($p))]
           StringLiteral[$p, extractPIContents(xq($p))])
    ;

// the tokens from here on come from the XML lexer
dirElemBody[Token open]
    : n=xmlQName a=dirAttributeList
      ( EMPTY_CLOSE_TAG -> ^(ELEMENT_CONSTRUCTOR[$open] $n $a EXPR[$open, "EXPR"])
      | GT c+=dirElemContent* CLOSE_TAG m=xmlQName S? GT {checkEndTag($n.tree, $m.tree);}
        -> ^(ELEMENT_CONSTRUCTOR[$open] $n $a ^(EXPR[$open, "EXPR"] $c*))
      )
    ;

xmlQName
    : p=NCName
      ( COLON l=NCName -> QNAME[$p, $p.text + ":" + $l.text]
      | -> QNAME[$p, $p.text]
      )
    ;

dirAttributeList
    : (S dirAttribute?)* -> ^(ATTRS["ATTRS"] dirAttribute*)
    ;

dirAttribute
    : n=xmlQName S? EQ S? v=dirAttributeValue -> ^(ATTRIBUTE_CONSTRUCTOR[$n.start] $n $v)
    ;

dirAttributeValue
    : q=QUOT p+=attributeValuePart* QUOT -> ^(EXPR[$q, "EXPR"] $p*)
    | a=APOS p+=attributeValuePart* APOS -> ^(EXPR[$a, "EXPR"] $p*)
    ;

attributeValuePart
    : CONTENT_TEXT
    | xmlEnclosedExpr
    ;

dirElemContent
    : o=OPEN_TAG e=dirElemBody[$o] -> $e
    | CONTENT_TEXT
    | CONTENT_WS
    | c=CDATA -> ^(CDATA CONTENT_TEXT[$c, extractCDataContent($c)])
    | c=DirCommentConstructor
      -> ^(COMP_COMMENT[$c] StringLiteral[$c, extractCommentContent(xq($c))])
    | p=DirPIConstructor
      -> ^(PROCESSING_INSTRUCTION[$p] NCName[$p, extractPINCName(xq($p))]
           StringLiteral[$p, extractPIContents(xq($p))])
    | xmlEnclosedExpr
    ;

// '{' comes from the XML lexer, the expression and '}' from the XQuery lexer
xmlEnclosedExpr
    : l=LCURLY {pushXQueryLexer();}
      ( RCURLY {popXQueryLexer();} -> EXPR[$l, "EXPR"]
      | e=expr RCURLY {popXQueryLexer();} -> $e
      )
    ;

computedConstructor
    : DOCUMENT e=enclosedExpr -> ^(DOCUMENT $e)
    | ELEMENT n=constructorName c=enclosedExpr -> ^(COMP_ELEMENT[$ELEMENT] $n $c)
    | ATTRIBUTE
      ( q=qname c=enclosedExpr -> ^(COMP_ATTRIBUTE_NAMED[$ATTRIBUTE] $q $c)
      | n=enclosedExpr c=enclosedExpr -> ^(COMP_ATTRIBUTE[$ATTRIBUTE] $n $c)
      )
    | TEXT e=enclosedExpr -> ^(TEXT_CONSTRUCTOR[$TEXT] $e)
    | COMMENT e=enclosedExpr -> ^(COMP_COMMENT[$COMMENT] $e)
    | PROCESSING_INSTRUCTION
      ( p=ncname c=enclosedExpr -> ^(PROCESSING_INSTRUCTION $p $c)
      | n=enclosedExpr c=enclosedExpr -> ^(PROCESSING_INSTRUCTION $n $c)
      )
    | NAMESPACE
      ( p=ncname c=enclosedExpr -> ^(COMP_NAMESPACE[$NAMESPACE] StringLiteral[$p.start, $p.text] $c)
      | n=enclosedExpr c=enclosedExpr -> ^(COMP_NAMESPACE[$NAMESPACE] $n $c)
      )
    | ORDERED e=enclosedExpr -> $e
    | UNORDERED e=enclosedExpr -> ^(UNORDERED $e)
    ;

// a literal name becomes a string the constructor resolves at run time
constructorName
    : q=qname -> StringLiteral[$q.start, $q.text]
    | e=enclosedExpr -> $e
    ;

// ---------------------------------------------------------------------------------------------
// types: ^(AS itemType occurrence?)

typeDecl
    : AS t=sequenceType -> $t
    ;

optType
    : AS t=sequenceType -> $t
    | -> AS["as"]
    ;

sequenceType
options {k=1;}
    : {input.LA(1) == EMPTY_SEQUENCE && input.LA(2) == LPAREN}?=>
      e=EMPTY_SEQUENCE LPAREN RPAREN -> ^(AS[$e, "as"] $e)
    | i=itemType ( options {greedy=true;} : o=occurrence )? -> ^(AS[$start, "as"] $i $o?)
    ;

occurrence
    : QMARK | STAR | PLUS
    ;

itemType
options {k=1;}
    : {isKindTest()}?=> kindTest
    | {input.LA(1) == ITEM && input.LA(2) == LPAREN}?=> ITEM LPAREN RPAREN -> ITEM
    | {input.LA(1) == PERCENT || input.LA(1) == FUNCTION && input.LA(2) == LPAREN}?=> functionTest
    | LPAREN t=itemType RPAREN -> $t
    | qname
    ;

functionTest
    : a=annotations FUNCTION LPAREN
      ( STAR RPAREN -> ^(FUNCTION_TEST[$FUNCTION] $a ANY_FUNCTION_TEST[$STAR])
      | (p+=functionTestArg (COMMA p+=functionTestArg)*)? RPAREN AS r=sequenceType
        -> ^(FUNCTION_TEST[$FUNCTION] $a ^(TYPED_FUNCTION_TEST[$FUNCTION] $p* $r))
      )
    ;

functionTestArg
    : itemType occurrence?
    ;

kindTest
    : DOCUMENT_NODE LPAREN
      ( RPAREN -> DOCUMENT_NODE
      | e=elementTest RPAREN -> ^(DOCUMENT_NODE $e)
      | s=schemaElementTest RPAREN -> ^(DOCUMENT_NODE $s)
      )
    | elementTest
    | attributeTest
    | schemaElementTest
    | SCHEMA_ATTRIBUTE LPAREN qname RPAREN -> ^(SCHEMA_ATTRIBUTE qname)
    | PROCESSING_INSTRUCTION LPAREN
      ( RPAREN -> PROCESSING_INSTRUCTION
      | n=ncname RPAREN -> ^(PROCESSING_INSTRUCTION $n)
      | l=StringLiteral RPAREN -> ^(PROCESSING_INSTRUCTION $l)
      )
    | COMMENT LPAREN RPAREN -> COMMENT
    | TEXT LPAREN RPAREN -> TEXT
    | NODE LPAREN RPAREN -> NODE
    | NAMESPACE_NODE LPAREN RPAREN -> NODE[$NAMESPACE_NODE]
    ;

elementTest
    : ELEMENT LPAREN
      ( RPAREN -> ELEMENT
      | n=nameTest (COMMA t=qname q=QMARK?)? RPAREN -> ^(ELEMENT $n $t? $q?)
      )
    ;

attributeTest
    : ATTRIBUTE LPAREN
      ( RPAREN -> ATTRIBUTE
      | n=nameTest (COMMA t=qname)? RPAREN -> ^(ATTRIBUTE $n $t?)
      )
    ;

schemaElementTest
    : SCHEMA_ELEMENT LPAREN qname RPAREN -> ^(SCHEMA_ELEMENT qname)
    ;

// ---------------------------------------------------------------------------------------------
// full text: ^(FTCONTAINS source selection)

ftSelection
    : o=ftOr
      ( f+=ftPosFilter+ -> ^(FT_POSFILTERS[$start, "FT_POSFILTERS"] $o ^(POSFILTERS["POSFILTERS"] $f+))
      | -> $o
      )
    ;

ftOr
    : e+=ftAnd (o=FTOR e+=ftAnd)*
      -> {$e.size() == 1}? $e
      -> ^(FTOR[$o] $e+)
    ;

ftAnd
    : e+=ftMildNot (o=FTAND e+=ftMildNot)*
      -> {$e.size() == 1}? $e
      -> ^(FTAND[$o] $e+)
    ;

ftMildNot
    : e+=ftUnaryNot (o=NOT IN e+=ftUnaryNot)*
      -> {$e.size() == 1}? $e
      -> ^(FTNOTIN[$o] $e+)
    ;

ftUnaryNot
    : FTNOT p=ftPrimaryWithOptions -> ^(FTNOT $p)
    | ftPrimaryWithOptions
    ;

ftPrimaryWithOptions
    : w=ftWords t=ftTimes? o=ftMatchOptions? -> ^(FT_WORDS[$start, "FT_WORDS"] $w $t? $o?)
    | LPAREN s=ftSelection RPAREN
      ( o=ftMatchOptions -> ^(FT_MATCH_OPTIONS[$LPAREN] $s $o)
      | -> $s
      )
    ;

ftWords
    : v=ftWordsValue a=ftAnyallOption? -> $v $a?
    ;

ftWordsValue
    : StringLiteral
    | LCURLY e=expr RCURLY -> $e
    ;

ftAnyallOption
    : ANY WORD? -> ^(FT_ANYALL ANY WORD?)
    | ALL WORDS? -> ^(FT_ANYALL ALL WORDS?)
    | PHRASE -> ^(FT_ANYALL[$PHRASE] PHRASE)
    ;

ftTimes
    : OCCURS r=ftRange TIMES -> ^(FT_TIMES[$OCCURS] $r)
    ;

ftRange
options {k=1;}
    : EXACTLY a=additiveExpr -> ^(EXACTLY $a)
    | {input.LA(2) == LEAST}?=> AT LEAST a=additiveExpr -> ^(LEAST $a)
    | AT MOST a=additiveExpr -> ^(MOST $a)
    | FROM a=additiveExpr TO b=additiveExpr -> ^(FROM $a $b)
    ;

ftPosFilter
options {k=1;}
    : ORDERED
    | WINDOW a=additiveExpr ftUnit -> ^(WINDOW $a)
    | DISTANCE r=ftRange ftUnit -> ^(DISTANCE $r)
    | {input.LA(2) == START}?=> AT START -> START
    | AT END -> END
    | ENTIRE CONTENT -> ENTIRE
    | (SAME | DIFFERENT) (SENTENCE | PARAGRAPH) ->
    ;

ftUnit
    : WORDS | SENTENCES | PARAGRAPHS
    ;

ftMatchOptions
    : ftMatchOption+
    ;

ftMatchOption
    : USING! ftOption
    ;

ftOption
    : LOWERCASE
    | UPPERCASE
    | CASE (SENSITIVE | INSENSITIVE) ->
    | DIACRITICS (SENSITIVE | INSENSITIVE) ->
    | STEMMING -> ^(STEMMING WITH["with"])
    | WILDCARDS -> ^(WILDCARDS WITH["with"])
    | LANGUAGE StringLiteral ->
    | STOP WORDS s=ftStopWords -> ^(FT_STOPWORDS[$STOP] $s)
    | THESAURUS t=ftThesaurus -> ^(THESAURUS $t)
    | OPTION q=qname v=StringLiteral -> ^(OPTION $q $v)
    | NO
      ( STEMMING -> ^(STEMMING WITHOUT["without"])
      | WILDCARDS -> ^(WILDCARDS WITHOUT["without"])
      | STOP WORDS -> ^(FT_STOPWORDS[$STOP] WITHOUT["without"])
      | THESAURUS ->
      )
    ;

ftStopWords
    : DEFAULT
    | AT u=StringLiteral -> ^(AT $u)
    | LPAREN w+=StringLiteral (COMMA w+=StringLiteral)* RPAREN -> $w+
    ;

// child 0 is not read; the entries follow
ftThesaurus
    : e=ftThesaurusEntry -> EXPR["EXPR"] $e
    | DEFAULT -> EXPR["EXPR"] DEFAULT
    | LPAREN (d=DEFAULT | f+=ftThesaurusEntry) (COMMA f+=ftThesaurusEntry)* RPAREN
      -> EXPR["EXPR"] $d? $f*
    ;

ftThesaurusEntry
    : AT u=StringLiteral (r=RELATIONSHIP v=StringLiteral)? l=ftLevels?
      -> ^(AT $u $r? $v? $l?)
    ;

ftLevels
    : r=ftRange LEVELS -> $r
    ;

// ---------------------------------------------------------------------------------------------
// names: a keyword is a name wherever a name may stand

qname
    : p=ncname
      ( {input.LA(1) == COLON}?=> c=COLON l=ncname
        {qNameCheck(xq($p.start), xq($c), xq($l.start));}
        -> QNAME[$p.start, $p.text + ":" + $l.text]
      | -> QNAME[$p.start, $p.text]
      )
    ;

ncname
    : t=ncname_keywords -> NCName[$t.start]
    ;

ncname_keywords
    : NCName
    | AFTER | ALL | ALLOWING | ANCESTOR | ANCESTOR_OR_SELF | AND | ANY | AS
    | ASCENDING | AT | ATTRIBUTE | BASE_URI | BEFORE | BOUNDARY_SPACE | BY | CASE
    | CAST | CASTABLE | CATCH | CHILD | COLLATION | COMMENT | CONSTRUCTION | CONTAINS
    | CONTENT | CONTEXT | COPY | COPY_NAMESPACES | COUNT | DECIMAL_FORMAT | DECLARE
    | DEFAULT | DELETE | DESCENDANT | DESCENDANT_OR_SELF | DESCENDING | DIACRITICS
    | DIFFERENT | DISTANCE | DIV | DOCUMENT | DOCUMENT_NODE | ELEMENT | ELSE | EMPTY
    | EMPTY_SEQUENCE | ENCODING | END | ENTIRE | KW_EQ | EVERY | EXACTLY | EXCEPT
    | EXTERNAL | FIRST | FOLLOWING | FOLLOWING_SIBLING | FOR | FROM | FT_OPTION
    | FTAND | FTNOT | FTOR | FUNCTION | KW_GE | GREATEST | GROUP | KW_GT | IDIV | IF
    | IMPORT | IN | INHERIT | INSENSITIVE | INSERT | INSTANCE | INTERSECT | INTO
    | IS | ITEM | LANGUAGE | LAST | LAX | KW_LE | LEAST | LET | LEVELS | LOWERCASE
    | KW_LT | MOD | MODIFY | MODULE | MOST | NAMESPACE | NAMESPACE_NODE | KW_NE | NEXT
    | NO | NO_INHERIT | NO_PRESERVE | NODE | NODES | NOT | OCCURS | OF | ONLY
    | OPTION | OR | ORDER | ORDERED | ORDERING | PARAGRAPH | PARAGRAPHS | PARENT
    | PHRASE | PRECEDING | PRECEDING_SIBLING | PRESERVE | PREVIOUS
    | PROCESSING_INSTRUCTION | RELATIONSHIP | RENAME | REPLACE | RETURN
    | REVALIDATION | SAME | SATISFIES | SCHEMA | SCHEMA_ATTRIBUTE | SCHEMA_ELEMENT
    | SCORE | SELF | SENSITIVE | SENTENCE | SENTENCES | SKIP | SLIDING | SOME
    | STABLE | START | STEMMING | STOP | STRICT | STRIP | SWITCH | TEXT | THEN
    | THESAURUS | TIMES | TO | TREAT | TRY | TUMBLING | TYPE | TYPESWITCH | UNION
    | UNORDERED | UPDATING | UPPERCASE | USING | VALIDATE | VALUE | VARIABLE
    | VERSION | WEIGHT | WHEN | WHERE | WILDCARDS | WINDOW | WITH | WITHOUT | WORD
    | WORDS | XQUERY
    ;
