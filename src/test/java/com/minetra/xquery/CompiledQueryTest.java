package com.minetra.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.xquery.XQueryCompiler.StaticXQuerySettings;
import com.minetra.xquery.context.QueryContext;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.parser.ModuleImporter;
import com.minetra.xquery.parser.QueryCompiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Compiles queries with QueryCompiler (parse, resolve, update check, optimize, build) and evaluates
 * the compiled expression in a query context without a session, so only queries that touch no
 * stored or constructed nodes are run here.
 */
public class CompiledQueryTest {

    private static List<String> run(String query) {
        StaticXQuerySettings settings = new StaticXQuerySettings();
        // a base URI keeps the context from asking the (absent) session for the database root
        settings.setBaseURI("/");
        CompiledQuery compiled = QueryCompiler.compile(query, new ModuleImporter(null, settings, false), settings);
        QueryContext staticContext = new QueryContext(null, null, true, null, null, compiled.getFunctionList(), null,
                settings, settings.getPolicy(), MinetraXQueryCompilerIf.XMLVersion.XML10, null, null, 0, null, null, null, null, query,
                new HashMap<String, TimerExpr.StopWatch>(), null, null, null, null, null, null);
        ResultSequence result = compiled.getExpr().evaluate(new QueryContext2(staticContext, 100), true);
        List<String> items = new ArrayList<String>();
        Object item;
        while ((item = result.nextItem()) != null) {
            items.add(String.valueOf(item));
        }
        return items;
    }

    private static List<String> items(String... values) {
        List<String> list = new ArrayList<String>();
        for (String v : values) {
            list.add(v);
        }
        return list;
    }

    @Test
    public void flworWithWhereAndOrderBy() {
        assertEquals(items("30", "20"),
                run("for $x in (1, 2, 3) let $y := $x * 10 where $y > 10 order by $x descending return $y"));
    }

    @Test
    public void rangeAndQuantifiers() {
        assertEquals(items("1", "2", "3"), run("1 to 3"));
        assertEquals(items("true"), run("some $x in (1, 2) satisfies $x = 2"));
        assertEquals(items("false"), run("every $x in (1, 2) satisfies $x = 2"));
    }

    @Test
    public void floorAndCeilingRound() {
        assertEquals(items("2", "3", "-3", "-2"), run("(floor(2.7), ceiling(2.1), floor(-2.5e0), ceiling(-2.5e0))"));
    }

    @Test
    public void durationCasts() {
        assertEquals(items("P1D", "P1Y"), run("(xs:dayTimeDuration('P1D'), xs:yearMonthDuration('P1Y'))"));
    }

    @Test
    public void inlinedBuiltins() {
        assertEquals(items("false", "true", "true"), run("(not(1), empty(()), exists(1))"));
    }

    @Test
    public void treatAsReportsXPDY0050() {
        assertEquals(items("1"), run("1 treat as xs:integer"));
        MinetraXQueryTypeException e = assertThrows(MinetraXQueryTypeException.class, () -> run("'a' treat as xs:integer"));
        assertEquals("XPDY0050", e.getW3CCode());
    }

    @Test
    public void userFunctionAndTimerPragma() {
        assertEquals(items("3"), run("declare function local:f($a) { $a + 1 }; local:f(2)"));
        assertEquals(items("1"), run("(# minetra:timer #) { 1 }"));
    }

    @Test
    public void switchAndTypeswitch() {
        assertEquals(items("two"), run("switch (2) case 1 return 'one' case 2 return 'two' default return 'x'"));
        assertEquals(items("d"), run("typeswitch (1) case xs:string return 's' default return 'd'"));
    }

    @Test
    public void whereMergedIntoAtomicIterandKeepsItemsAndOrderBy() {
        assertEquals(items("2", "3"), run("for $x in (1, 2, 3) where $x > 1 return $x"));
        assertEquals(items("2", "3"), run("for $x in (3, 2, 1) where $x > 1 order by $x return $x"));
        assertEquals(items("1", "1", "2", "3"), run("for $x in (1, 1, 3, 2)[. > 0] order by $x return $x"));
    }

    @Test
    public void constantAndPositionalPredicates() {
        assertEquals(items("1", "2", "3"), run("(1, 2, 3)[true()]"));
        assertEquals(items(), run("(1, 2, 3)[false()]"));
        assertEquals(items("1", "2", "3"), run("(1, 2, 3)[1 = 1]"));
        assertEquals(items("2"), run("(1, 2, 3)[position() = 2]"));
        assertEquals(items("2", "3"), run("(1, 2, 3)[position() > 1]"));
        assertEquals(items("2"), run("let $n := 2 return (1, 2, 3)[$n]"));
        assertEquals(items("6"), run("(4, 5, 6)[. mod 2 = 0][2]"));
        assertEquals(items("bb", "ccc"), run("('a', 'bb', 'ccc')[string-length(.) > 1]"));
    }

    @Test
    public void groupByThenOrderByChainsTheTupleConsumers() {
        assertEquals(items("6", "9"),
                run("for $x in (1, 2, 3, 4, 5) let $k := $x mod 2 group by $k order by $k return sum($x)"));
        assertEquals(items("1", "0"),
                run("for $x in (1, 2, 3, 4, 5) group by $k := $x mod 2 order by $k descending return $k"));
        assertEquals(items("0=6", "1=9"), run("for $x in (1, 2, 3, 4, 5) let $k := $x mod 2 group by $k "
                + "let $s := sum($x) order by $s return concat($k, '=', $s)"));
    }

    @Test
    public void binaryCastsBuildTheTargetType() {
        assertEquals(items("0FB7", "true", "D7c=", "0FB7", "true"),
                run("(xs:hexBinary('0fB7'), xs:hexBinary('0fB7') instance of xs:hexBinary, "
                        + "xs:base64Binary(xs:hexBinary('0FB7')), xs:hexBinary(xs:base64Binary('D7c=')), "
                        + "xs:hexBinary('AB') eq xs:hexBinary('ab'))"));
    }

    @Test
    public void generalNotEqualHoldsForNaN() {
        assertEquals(items("true", "false", "true"),
                run("(xs:double('NaN') != xs:double('NaN'), xs:double('NaN') = xs:double('NaN'), (1, xs:double('NaN')) != 1)"));
    }

    @Test
    public void substringBeforeAndAfterAnEmptySearchString() {
        assertEquals(items("", "abc", "t", "too"), run("(substring-before('abc', ''), substring-after('abc', ''), "
                + "substring-before('tattoo', 'attoo'), substring-after('tattoo', 'tat'))"));
    }

    @Test
    public void substringWithAnInfiniteLengthTakesTheRest() {
        assertEquals(items("ello"), run("substring('hello', 2, xs:double('INF'))"));
    }

    @Test
    public void substringRoundsAFractionalStartAndLengthToTheNearest() {
        assertEquals(items("12", "1"), run("(substring('12345', 1.2, 2.3), substring('12345', 0.4, 2))"));
    }

    @Test
    public void typeswitchEmptySequenceCaseTakesOnlyTheEmptyOperand() {
        assertEquals(items("e", "i", "d"), run("(typeswitch (()) case empty-sequence() return 'e' default return 'd', "
                + "typeswitch (1) case empty-sequence() return 'e' case xs:integer return 'i' default return 'd', "
                + "typeswitch ((1, 2)) case empty-sequence() return 'e' default return 'd')"));
    }

    @Test
    public void nameCharacterEscapesInRegularExpressions() {
        assertEquals(items("true", "false", "false", "ab-c"), run("(matches('x-1.y_z:w', '^\\c+$'), matches('@', '\\c'), "
                + "matches('[', '\\c'), replace('a@b-c', '\\C', ''))"));
    }

    @Test
    public void orderByForClauseStaysBehindTheLetItUses() {
        assertEquals(items("1", "2", "3", "4"),
                run("for $y in (1, 2) let $a := ($y + 2, $y) for $x in $a[. > 0] order by $x return $x"));
    }

    @Test
    public void javaModuleTakesAPrimitiveArray() {
        assertEquals(items("3"), run("import module namespace b = 'java:java.nio.IntBuffer'; b:capacity(b:wrap((3, 1, 2)))"));
    }

    @Test
    public void subsequenceRoundsAFractionalStart() {
        assertEquals(items("2", "3", "4"), run("subsequence((1, 2, 3, 4), 1.5)"));
    }

    @Test
    public void theLiteralFlagTakesTheRegularExpressionAsPlainText() {
        assertEquals(items("true", "false"), run("(matches('a\\b', 'a\\b', 'q'), matches('ab', 'a\\b', 'q'))"));
    }

    @Test
    public void javaModuleTakesADate() {
        assertEquals(items("true"), run("import module namespace d = 'java:java.util.Date'; "
                + "d:before(d:new(xs:long(0)), xs:dateTime('2020-01-01T00:00:00Z'))"));
    }

    @Test
    public void forEachPairStopsAtTheShorterInput() {
        assertEquals(items("1a"), run("for-each-pair((1, 2, 3), ('a'), function($x, $y) { concat($x, $y) })"));
    }

    @Test
    public void formatNumberGroupsTheFractionDigits() {
        assertEquals(items("1,234.56,78", "1.23,4"), run("(format-number(1234.5678, '#,##0.00,00'), format-number(1.234, '0.00,0'))"));
    }

    @Test
    public void queryPlanNamesTheTypesOfATypeswitchCase() throws Exception {
        StaticXQuerySettings settings = new StaticXQuerySettings();
        settings.setBaseURI("/");
        CompiledQuery compiled = QueryCompiler.compile("typeswitch (1) case element(a)* return 1 default return 2",
                new ModuleImporter(null, settings, false), settings);
        Document plan = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        compiled.serializeTo(plan);
        assertEquals("element(a)*", ((Element) plan.getElementsByTagName("case").item(0)).getAttribute("type"));
    }

    @Test
    public void groupByAfterOrderByWhoseFirstKeyIsNotAGroupingKey() {
        assertEquals(items("3", "3"), run("for $x in (1, 2, 3, 4, 5, 6) let $a := $x mod 2 let $b := $x mod 2 "
                + "let $c := $x mod 3 order by $c, $a group by $b, $a return count($x)"));
    }

    @Test
    public void emptyWildcardTermIsNoMatchAllInAnOrPredicate() {
        assertEquals(items("apple pie"),
                run("('apple pie', 'cherry cake')[. contains text 'apple' or . contains text '' using wildcards]"));
    }
}
