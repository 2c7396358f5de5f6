package com.minetra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

/**
 * The xquery command on stored documents, run behind the licence check: node results print as
 * XML, // reaches the top element, and named attribute steps find their attributes.
 */
class XQueryCommandJobTest {

    @TempDir
    Path dir;

    private String bootstrap;
    private final PrintStream savedOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeEach
    void storeDocuments() throws Exception {
        Cmd.exitOnError = false;
        bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        for (int i = 1; i <= 3; i++) {
            BehindLicenceCommand.run(bootstrap, "secret", "db1", "put",
                    "/books/b" + i + ".xml", "<book id=\"k" + i + "\"><b>x</b></book>");
        }
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void close() {
        System.setOut(savedOut);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        if (driver.isInitialized()) {
            driver.close();
        }
    }

    private String xquery(String query) throws Exception {
        out.reset();
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "xquery", query);
        return new String(out.toByteArray(), StandardCharsets.UTF_8).trim().replace(System.lineSeparator(), "\n");
    }

    @Test
    void nodeResultsPrintAsXml() throws Exception {
        assertEquals("<r>3</r>", xquery("<r>{count(//b)}</r>"));
        assertEquals("<b>x</b>", xquery("doc('/books/b2.xml')/book/b"));
    }

    @Test
    void descendantOrSelfReachesTheTopElementAndDescendantLeavesOutSelf() throws Exception {
        assertEquals("3", xquery("count(//book)"));
        assertEquals("4", xquery("count(doc('/books/b1.xml')/descendant-or-self::node())"));
        assertEquals("0", xquery("count(<a/>/descendant::a)"));
    }

    @Test
    void namedAttributeStepsFindTheirAttributes() throws Exception {
        assertEquals("k1\nk2\nk3", xquery("for $x in collection('/books')/book return string($x/@id)"));
        assertEquals("3", xquery("count(collection('/books')/book/attribute(id))"));
    }

    @Test
    void anAttributeLeadsUpToItsElementAndItsRoot() throws Exception {
        assertEquals("true true", xquery("let $a := doc('/books/b1.xml')/book/@id"
                + " return concat(root($a) is doc('/books/b1.xml'), ' ', $a/.. is doc('/books/b1.xml')/book)"));
    }

    @Test
    void docAcceptsTheMinetraPrefix() throws Exception {
        assertEquals("true", xquery("doc('minetra:/books/b1.xml') is doc('/books/b1.xml')"));
    }

    @Test
    void windowsWhoseEndMatchedBehindAnOpenWindowKeepTheirEnd() throws Exception {
        // The window starting at 1 never ends; the one starting at 2 ends at 3 while it is open.
        assertEquals("<w>2 3</w>", xquery("for sliding window $w in (1,2,3) start at $s when true()"
                + " only end at $e when $s gt 1 and $e - $s eq 1 return <w>{$w}</w>"));
        assertEquals("4\n3\n4\n4", xquery("for sliding window $w in (1,2,3,4) start at $s when true()"
                + " end at $e when $s eq 2 and $e eq 3 return $e"));
    }

    @Test
    void subsequenceOfADeclaredVariableCountsItsOwnItems() throws Exception {
        assertEquals("2", xquery("declare variable $v := (1, 2, 3, 4, 5); count(subsequence($v, 2, 2))"));
    }

    @Test
    void aPositionPastASubsequenceOfADeclaredVariableIsEmpty() throws Exception {
        assertEquals("", xquery("declare variable $v := (1, 2, 3, 4, 5); subsequence($v, 2, 2)[3]"));
    }

    @Test
    void serializeComposesACombiningMarkForNfc() throws Exception {
        assertEquals("true", xquery("declare namespace output = 'http://www.w3.org/2010/xslt-xquery-serialization';"
                + " serialize(<b>{codepoints-to-string((101, 769))}</b>, <output:serialization-parameters>"
                + "<output:normalization-form value='NFC'/></output:serialization-parameters>)"
                + " eq concat('<b>', codepoints-to-string(233), '</b>')"));
    }

    @Test
    void deepEqualSeesExtraChildrenOfTheFirstElement() throws Exception {
        assertEquals("false", xquery("deep-equal(<a><b/><c/></a>, <a><b/></a>)"));
    }

    @Test
    void laterCopySourceSeesEarlierCopyVariable() throws Exception {
        assertEquals("<x/>", xquery("copy $a := <x/>, $b := $a modify () return $b"));
    }

    @Test
    void aModifyClauseReachingOutsideItsCopiesLeavesTheStoredDocumentAlone() throws Exception {
        assertEquals("caught", xquery("try { copy $c := <c/> modify insert node <z/> into doc('/books/b1.xml')/book"
                + " return $c } catch * { 'caught' }"));
        assertEquals("<book id=\"k1\"><b>x</b></book>", xquery("doc('/books/b1.xml')/book"));
    }

    @Test
    void analyzeStringNestsEachGroupUnderTheGroupThatHoldsIt() throws Exception {
        assertEquals("<analyze-string-result xmlns=\"http://www.w3.org/2005/xpath-functions\"><match>a<group nr=\"1\"/></match>"
                + "<non-match>b</non-match></analyze-string-result>", xquery("analyze-string('ab', 'a()')"));
        assertEquals("<analyze-string-result xmlns=\"http://www.w3.org/2005/xpath-functions\"><match><group nr=\"1\">"
                + "<group nr=\"2\">a</group><group nr=\"3\">b</group></group><group nr=\"4\">c</group></match>"
                + "</analyze-string-result>", xquery("analyze-string('abc', '((a)(b))(c)')"));
    }

    @Test
    void allUnderAWindowNeedsEveryString() throws Exception {
        assertEquals("false", xquery("'hello big world' contains text {'hello', 'zzz'} all window 5 words"));
        assertEquals("true", xquery("'hello big world' contains text {'hello', 'world'} all window 5 words"));
    }

    @Test
    void allWordsUnderAWindowNeedsEveryWordInTheWindow() throws Exception {
        assertEquals("false", xquery("'quick dog and a fox far away' contains text 'quick fox' all words window 3 words"));
        assertEquals("true", xquery("'the quick red fox' contains text 'quick fox' all words window 3 words"));
    }

    @Test
    void roundingToANegativePrecisionRoundsOnce() throws Exception {
        assertEquals("1300", xquery("round-half-to-even(1251e0, -2)"));
        assertEquals("1300", xquery("round-half-to-even(1251.0, -2)"));
    }

    @Test
    void serializingAStoredTextNodeLeavesItsDocumentAlone() throws Exception {
        assertEquals("xy", xquery("serialize((doc('/books/b1.xml')/book/b/text(), 'y'))"));
        assertEquals("x", xquery("string(doc('/books/b1.xml')/book/b)"));
    }

    @Test
    void anXhtmlMetaAfterTheHeadClosesItsParentStartTag() throws Exception {
        String params = ", <o:serialization-parameters xmlns:o='http://www.w3.org/2010/xslt-xquery-serialization'>"
                + "<o:method value='xhtml'/><o:include-content-type value='yes'/></o:serialization-parameters>)";
        String head = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\""
                + " content=\"application/xml; charset=UTF-8\" /></head>";
        assertEquals(head + "<div><meta name=\"a\" /></div></html>",
                xquery("serialize(<html xmlns='http://www.w3.org/1999/xhtml'><head/><div><meta name='a'/></div></html>" + params));
        assertEquals(head + "</html><meta name=\"a\" xmlns=\"http://www.w3.org/1999/xhtml\" />", xquery("serialize((<html"
                + " xmlns='http://www.w3.org/1999/xhtml'><head/></html>, <meta xmlns='http://www.w3.org/1999/xhtml' name='a'/>)" + params));
    }

    @Test
    void anEscapedUriAttributeEncodesASurrogatePairAsOneCharacter() throws Exception {
        assertEquals("<a href=\"%F0%9F%98%80\" xmlns=\"http://www.w3.org/1999/xhtml\"></a>", xquery("serialize(<a"
                + " xmlns='http://www.w3.org/1999/xhtml' href='&#x1F600;'/>, <o:serialization-parameters"
                + " xmlns:o='http://www.w3.org/2010/xslt-xquery-serialization'><o:method value='xhtml'/>"
                + "<o:escape-uri-attributes value='yes'/></o:serialization-parameters>)"));
    }

    @Test
    void forEachMovesOnPastManyEmptyResults() throws Exception {
        assertEquals("1000000", xquery("for-each(1 to 1000000, function($x) { if ($x = 1000000) then $x else () })"));
    }

    @Test
    void pathCountsOnlyTheProcessingInstructionsOfTheSameTarget() throws Exception {
        assertEquals("/Q{}a[1]/processing-instruction(x)[1] /Q{}a[1]/processing-instruction(y)[1] "
                + "/Q{}a[1]/processing-instruction(x)[2]", xquery("string-join(for $p in document { <a><?x 1?><?y 2?><?x 3?></a> }"
                + "/a/processing-instruction() return path($p), ' ')"));
    }

    @Test
    void orderByAnAttributeNamedLikeAChildTestedInThePredicate() throws Exception {
        assertEquals("2 1", xquery("string-join(for $c in <r><c n='1'><n/></c><c n='2'><n/></c></r>/c[n]"
                + " order by $c/@n descending return string($c/@n), ' ')"));
    }

    @Test
    void inScopePrefixesKeepTheDefaultNamespaceOfAnAncestor() throws Exception {
        assertEquals("[] [p] [xml]", xquery("string-join(for $p in in-scope-prefixes(<a xmlns='urn:d'><p:b xmlns:p='urn:p'/></a>/*)"
                + " order by $p return concat('[', $p, ']'), ' ')"));
    }

    @Test
    void parseXmlFragmentReturnsTheFragmentWithoutItsWrapper() throws Exception {
        assertEquals("3 0", xquery("concat(count(parse-xml-fragment('a<b>x</b>c')/node()), ' ', count(parse-xml-fragment('')/node()))"));
    }

    @Test
    void unparsedTextLinesKeepsTheEmptyLines() throws Exception {
        Path file = dir.resolve("lines.txt");
        Files.write(file, "one\n\nthree\r\n\r\nfive\n".getBytes(StandardCharsets.US_ASCII));
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "import", file.toString(), "/books");
        assertEquals("[one][][three][][five]", xquery("string-join(for $l in unparsed-text-lines('/books/lines.txt', 'ISO-8859-1')"
                + " return concat('[', $l, ']'), '')"));
    }

    @Test
    void unparsedTextOfAFileWithoutContentTypeTakesTheCallersEncoding() throws Exception {
        Path file = dir.resolve("pl.txt");
        Files.write(file, "gęś łódź".getBytes("ISO-8859-2"));
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "import", file.toString(), "/books");
        assertEquals("gęś łódź", xquery("unparsed-text('/books/pl.txt', 'ISO-8859-2')"));
    }

    private static final String GROUPED = "for $v in distinct-values((%s)/r/a/@k)"
            + " return <g k='{$v}'>{(%s)/r/a[@k = $v]/text()}</g>";

    private void storeTwoGroupedDocuments() throws Exception {
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/g/a.xml", "<r><a k='1'>x</a><a k='2'>y</a><a k='1'>z</a></r>");
        BehindLicenceCommand.run(bootstrap, "secret", "db1", "put", "/g/b.xml", "<r><a k='1'>p</a><a k='2'>q</a></r>");
    }

    @Test
    void aSwitchWithAnotherOperandIsNotTakenForTheGroupedPathRoot() throws Exception {
        storeTwoGroupedDocuments();
        String docs = " case 1 return doc('/g/a.xml') default return doc('/g/b.xml')";
        assertEquals("<g k=\"1\">p</g>\n<g k=\"2\">q</g>",
                xquery(String.format(GROUPED, "switch (1)" + docs, "switch (2)" + docs)));
    }

    @Test
    void aTypeswitchIsComparedByItsOperandAndDefault() throws Exception {
        storeTwoGroupedDocuments();
        String docs = " case xs:string return doc('/g/a.xml') default return doc('/g/b.xml')";
        assertEquals("<g k=\"1\">p</g>\n<g k=\"2\">q</g>",
                xquery(String.format(GROUPED, "typeswitch ('s')" + docs, "typeswitch (1)" + docs)));
        assertEquals("<g k=\"1\">xz</g>\n<g k=\"2\">y</g>",
                xquery(String.format(GROUPED, "typeswitch ('s')" + docs, "typeswitch ('s')" + docs)));
    }

    @Test
    void aComputedNamespaceIsPassedToTheAttributeOverload() throws Exception {
        assertEquals("attribute", xquery("import module namespace k = 'java:com.minetra.tools.NodeKindOverloads';"
                + " k:kind(namespace p {'urn:p'})"));
    }
}
