/*
 * Checks how parsed XQuery becomes an expression tree by compiling whole queries and searching the
 * printed plan for element start tags. plan runs QueryCompiler.compile with default
 * StaticXQuerySettings, has the CompiledQuery write its plan into an empty DOM document, and
 * prints that document to a string. assertPlanHas then checks that each wanted fragment is a
 * substring of that string. The last test skips the parser and hands hand-built AST nodes straight
 * to an AstToExprCompiler built over a Resolver, expecting nodes met outside their normal place to
 * be refused.
 */
package com.minetra.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.CompiledQuery;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;

import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Compiles queries through QueryCompiler (parse, resolve, AstToExprCompiler) and reads the
 * resulting expression tree from the query plan.
 */
class AstToExprCompilerTest {

    private static String plan(String query) throws Exception {
        StaticXQuerySettings settings = new StaticXQuerySettings();
        CompiledQuery compiled = QueryCompiler.compile(query, new ModuleImporter(null, settings, false), settings);
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // serializeTo fills the empty document, so the plan's elements exist only after this call.
        compiled.serializeTo(document);
        StringWriter out = new StringWriter();
        // newTransformer() without a stylesheet copies the DOM unchanged, giving the plan as XML
        // text that plain substring checks can search.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static void assertPlanHas(String query, String... fragments) throws Exception {
        String plan = plan(query);
        for (String fragment : fragments) {
            // The failure message carries the query and the whole plan text, so a missing fragment
            // shows what was built instead.
            assertTrue(plan.contains(fragment), query + ": no " + fragment + " in " + plan);
        }
    }

    @Test
    void compilesFlworClausesIntoNestedClauseExpressions() throws Exception {
        // The query uses for, let, where, count and order by, but only the listed fragments are
        // checked, so nothing here asserts how the where clause is compiled.
        assertPlanHas("for $x in (1,2) let $y := $x where $x > 1 count $c order by $x return $y",
                "<order-by", "<for ", "<let ", "<count ", "<tuple-binder");
        assertPlanHas("for $x in (1,2) group by $k := $x mod 2 return $k", "<group-by");
    }

    @Test
    void setOperatorsAndRangeCompileToTheirOwnExpressions() throws Exception {
        assertPlanHas("1 to 3", "<to ");
        assertPlanHas("(1,2) union (3)", "<union ");
        assertPlanHas("(1,2) intersect (3)", "<intersect ");
        assertPlanHas("(1,2) except (3)", "<except ");
    }

    @Test
    void emptyExistsAndNotStayApart() throws Exception {
        assertPlanHas("empty(())", "<empty ");
        assertPlanHas("exists(1)", "<exists ");
        assertPlanHas("not(1)", "<not ");
    }

    @Test
    void literalsAndQuantifiersKeepTheirKind() throws Exception {
        // The three literals differ by form alone: the dot makes 1.5 a decimal, the exponent makes
        // 1e3 a double, and bare digits make 2 an integer.
        assertPlanHas("1.5, 1e3, 2", "<decimal ", "<double ", "<int ");
        assertPlanHas("some $x in (1,2) satisfies $x", "<some ");
        assertPlanHas("every $x in (1,2) satisfies $x", "<every ");
    }

    @Test
    void externalFunctionIsCalledThroughExternalCall() throws Exception {
        assertPlanHas("declare function local:e($a as xs:string) as xs:string external; local:e(\"x\")",
                "<external-function-call");
    }

    @Test
    void predicateComparisonOnItemPathBecomesComparisonStep() throws Exception {
        assertPlanHas("/a/b[@c = 1]", "ValueComparisonStep");
    }

    @Test
    void clauseOrLiteralOutsideItsPlaceIsRejected() {
        StaticXQuerySettings settings = new StaticXQuerySettings();
        ParseContext parseContext = new ParseContext("query", MinetraXQueryCompilerIf.XMLVersion.XML10);
        AstToExprCompiler compiler = new AstToExprCompiler(
                new Resolver(parseContext, new ModuleImporter(null, settings, false), settings));
        XQToken token = new XQToken("query");
        // A for clause built on its own, with an empty expression as input, is visited with no
        // enclosing FLWOR, and the compiler must refuse it.
        ForClause clause = new ForClause(token, null, new Variable(new QName("x"), false, false), null, null, null,
                false, false, new EmptyExpr(token, null));
        assertThrows(MinetraXQueryInternalException.class, () -> clause.accept(compiler, null));
        // A number literal visited straight from the compiler must be refused with the same
        // internal exception.
        NumberLiteral notANumber = new NumberLiteral(new XQToken("query", 259, "1"), null, "1");
        assertThrows(MinetraXQueryInternalException.class, () -> notANumber.accept(compiler, null));
    }
}
