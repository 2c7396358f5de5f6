/*
 * Checks the shape of the untyped tree the grammar builds and the messages of several syntax
 * errors. parse wires a fresh ParseContext, both lexers and the parser together, then runs the
 * module rule. body steps past the XQUERY root and its PROLOG to reach the main expression, and
 * find searches a subtree for a node of a given token type. The shape tests reach children by
 * position, so a change in child order in the grammar shows up here.
 */
package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion;

import org.antlr.runtime.RecognitionException;
import org.junit.jupiter.api.Test;

/**
 * Parses query text to the untyped tree the way XQueryMainParser sets the parser up: the XQuery
 * lexer and the XML lexer read one LinebreakNormalizingStream, and the parser switches between
 * them through the LazyTokenStream.
 */
public class XQueryParserTest {

    private static UntypedTree parse(String query) throws RecognitionException {
        ParseContext parseContext = new ParseContext("test.xq", XMLVersion.XML10);
        LinebreakNormalizingStream source = new LinebreakNormalizingStream(query, XMLVersion.XML10);
        XQueryLexer lexer = new XQueryLexer(source);
        // The lexer and the parser share one ParseContext, so errors from either are collected
        // where parse checks them after the module rule.
        lexer.setParseContext(parseContext);
        XQueryParser parser = new XQueryParser(new LazyTokenStream(lexer));
        parser.setParseContext(parseContext);
        parser.setTreeAdaptor(parseContext.getTreeAdaptor());
        parser.setLexer(lexer);
        // The XML lexer reads the same LinebreakNormalizingStream as the XQuery lexer, which is
        // what lets the parser switch to it at a direct constructor and back.
        parser.setXmlLexer(new XQueryXMLLexer(source, parseContext));
        UntypedTree tree = parser.module().tree;
        // module() may return a tree even after errors were recorded; turning them into the thrown
        // exception here is what the error tests below catch.
        if (parseContext.hasErrors()) {
            throw parseContext.getParseException();
        }
        return tree;
    }

    /** The main expression: the module's child after the prolog. */
    private static UntypedTree body(String query) throws RecognitionException {
        UntypedTree module = parse(query);
        assertEquals(XQueryParser.XQUERY, module.getType());
        assertEquals(XQueryParser.PROLOG, module.getChild(0).getType());
        return module.getChild(1);
    }

    /**
     * Searches depth first, parent before children and children left to right, and returns the
     * first match, so an outer node beats a nested one of the same type; gives null when the
     * subtree holds none.
     */
    private static UntypedTree find(UntypedTree tree, int type) {
        if (tree.getType() == type) {
            return tree;
        }
        for (UntypedTree child : tree) {
            UntypedTree found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void flwor() throws Exception {
        // Expected children in order: FOR with the variable name x first, then WHERE, then ORDER
        // with a DESCENDING marker somewhere below, and last the return expression.
        UntypedTree flwor = body("for $x in (1, 2, 3) where $x > 1 order by $x descending return $x * 2");
        assertEquals(XQueryParser.FLWOR, flwor.getType());
        assertEquals(XQueryParser.FOR, flwor.getChild(0).getType());
        assertEquals("x", flwor.getChild(0).getChild(0).getText());
        assertEquals(XQueryParser.WHERE, flwor.getChild(1).getType());
        assertEquals(XQueryParser.ORDER, flwor.getChild(2).getType());
        assertNotNull(find(flwor.getChild(2), XQueryParser.DESCENDING));
        // $x * 2 becomes a node of type STAR, the multiplication token, as the FLWOR's last child.
        assertEquals(XQueryParser.STAR, flwor.getLastChild().getType());
    }

    @Test
    public void pathWithPredicates() throws Exception {
        UntypedTree path = body("//book[@year > 2000][1]/title");
        assertEquals(XQueryParser.PATH, path.getType());
        int predicates = 0;
        // Only direct children of PATH are counted, so the predicates [@year > 2000] and [1] must
        // be children of the path itself.
        for (UntypedTree step : path) {
            if (step.getType() == XQueryParser.PREDICATE) {
                predicates++;
            }
        }
        assertEquals(2, predicates);
        assertEquals("title", path.getLastChild().getChild(0).getText());
    }

    @Test
    public void directConstructorSwitchesToTheXmlLexer() throws Exception {
        UntypedTree element = body("<a href=\"{1 + 1}\">text {$x}<b/></a>");
        assertEquals(XQueryParser.ELEMENT_CONSTRUCTOR, element.getType());
        assertEquals("a", element.getChild(0).getText());
        UntypedTree attribute = find(element, XQueryParser.ATTRIBUTE_CONSTRUCTOR);
        assertNotNull(attribute);
        // the enclosed expression of the attribute is lexed by the XQuery lexer again
        assertNotNull(find(attribute, XQueryParser.PLUS));
        // The text before the enclosed $x becomes a CONTENT_TEXT node, and the nested <b/> is
        // found inside the element's last child.
        assertNotNull(find(element, XQueryParser.CONTENT_TEXT));
        assertNotNull(find(element.getLastChild(), XQueryParser.ELEMENT_CONSTRUCTOR));
    }

    @Test
    public void containsText() throws Exception {
        UntypedTree path = body("//p[. contains text \"hello\" ftand \"world\"]");
        UntypedTree contains = find(path, XQueryParser.FTCONTAINS);
        assertNotNull(contains);
        UntypedTree and = find(contains, XQueryParser.FTAND);
        assertNotNull(and);
        // ftand here joins exactly two operands, "hello" and "world", and the first holds the
        // "hello" literal.
        assertEquals(2, and.getChildCount());
        assertEquals("hello", find(and.getChild(0), XQueryParser.StringLiteral).getText());
    }

    @Test
    public void update() throws Exception {
        UntypedTree insert = body("insert node <x/> into /doc");
        assertEquals(XQueryParser.INSERT, insert.getType());
        assertEquals(XQueryParser.INTO, insert.getChild(0).getType());
        // The target comes before the source, as the Resolver reads them.
        assertEquals(XQueryParser.PATH, insert.getChild(1).getType());
        assertEquals(XQueryParser.ELEMENT_CONSTRUCTOR, insert.getChild(2).getType());
    }

    @Test
    public void syntaxErrorIsReportedWithItsLine() {
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class,
                () -> parse("let $a := 1\nreturn\n$a + )"));
        assertTrue(e.getMessage().contains("test.xq:3:"), e.getMessage());
    }

    @Test
    public void carriageReturnLineFeedCountsAsOneLineBreak() {
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class,
                () -> parse("let $a := 1\r\nreturn\r\n$a + )"));
        assertTrue(e.getMessage().contains("test.xq:3:"), e.getMessage());
    }

    @Test
    public void mismatchedEndTag() {
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class, () -> parse("<a></b>"));
        assertTrue(e.getMessage().contains("does not match start tag"), e.getMessage());
    }

    @Test
    public void divNeedsWhitespaceAfterANumber() throws Exception {
        // A number directly followed by div is refused, while the same text with a space parses to
        // a DIV root.
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class, () -> parse("4div 2"));
        assertTrue(e.getMessage().contains("whitespace is required before div"), e.getMessage());
        assertEquals(XQueryParser.DIV, body("4 div 2").getType());
    }

    @Test
    public void secondDefaultEmptyOrderDeclaration() {
        // The prolog may hold only one default empty-order declaration, so the second one brings
        // XQST0069.
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class,
                () -> parse("declare default order empty least; declare default order empty greatest; 1"));
        assertTrue(e.getMessage().contains("XQST0069"), e.getMessage());
    }

    @Test
    public void commentWithDoubleHyphen() {
        // The "--" inside the direct comment, ahead of its closing -->, is refused.
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class,
                () -> parse("<a><!-- x -- y --></a>"));
        assertTrue(e.getMessage().contains("two adjacent hyphens"), e.getMessage());
    }

    @Test
    public void whitespaceInsideAQName() {
        // The space between a and :b splits the name, and the parser refuses it as a QName.
        MinetraXQueryException e = assertThrows(MinetraXQueryException.class, () -> parse("a :b"));
        assertTrue(e.getMessage().contains("whitespace not allowed within QNames"), e.getMessage());
    }
}
