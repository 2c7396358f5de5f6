package com.minetra.xpath;

import static com.minetra.dom.DetachedNodes.element;
import static com.minetra.dom.DetachedNodes.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.DomElement;
import com.minetra.dom.DomLocation;
import com.minetra.dom.DomNode;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.namebase.ListNamebase;
import com.minetra.dom.namebase.Namebase;
import com.minetra.kernel.BehindLicenceSession;
import com.minetra.tools.Cmd;
import com.minetra.xpath.parser.TokenSourceWithLookahead;
import com.minetra.xpath.parser.XPathLexer;
import com.minetra.xpath.parser.XPathParser;
import com.minetra.xpath.parser.XPathTokenFilter;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Location steps with name tests evaluated over a small tree the way MinetraXPathQuery runs a
 * query: the context node in a node set of its own, the top element as absolute root, and a node
 * set result put into document order. The following axis of an attribute, which needs a stored
 * element, is run on a document of a new database.
 *
 * <pre>
 * &lt;r&gt;&lt;a&gt;1&lt;b&gt;x&lt;/b&gt;&lt;/a&gt;&lt;a&gt;2&lt;/a&gt;&lt;c&gt;&lt;a&gt;3&lt;/a&gt;&lt;/c&gt;&lt;a&gt;4&lt;/a&gt;&lt;/r&gt;
 * </pre>
 */
class XPathStepTest {

    @TempDir
    Path dir;

    private final Namebase names = ListNamebase.create();

    private final DomElement root = element(names, "r",
            element(names, "a", text("1"), element(names, "b", text("x"))),
            element(names, "a", text("2")),
            element(names, "c", element(names, "a", text("3"))),
            element(names, "a", text("4")));

    private XPathResult evaluate(String expression) throws RecognitionException {
        XPathLexer lexer = new XPathLexer(new ANTLRStringStream(expression));
        CommonTokenStream stream = new CommonTokenStream(new XPathTokenFilter(new TokenSourceWithLookahead(lexer)));
        XPathEvaluator query = new XPathParser(stream, false).query();
        query.setContextNode(null, root, 1, new SingleNodeSet(root), root);
        return query.go();
    }

    /** the names and string values of the selected nodes, in document order */
    private String select(String expression) throws RecognitionException {
        NodeSet nodes = SortedUniqueDoubleList.create(evaluate(expression).getNodeSetValue());
        StringBuilder out = new StringBuilder();
        for (DomLocation node = nodes.getFirst(); node != null; node = nodes.getNext()) {
            out.append(out.length() == 0 ? "" : " ").append(((DomNode) node).getNodeName())
                    .append('=').append(node.getStringValue());
        }
        return out.toString();
    }

    @Test
    void childStepsSelectTheElementsOfThatNameByPosition() throws RecognitionException {
        assertEquals("a=1x a=2 a=4", select("a"));
        assertEquals("a=2", select("a[2]"));
        assertEquals("a=4", select("child::a[last()]"));
        assertEquals("b=x a=3", select("a/b | c/a"));
        assertEquals("a=2 a=4", select("a[. > 1]"));
        assertEquals(3.0, evaluate("count(a)").getNumberValue());
    }

    @Test
    void descendantStepsFindNamedElementsAtEveryDepth() throws RecognitionException {
        assertEquals("a=1x a=2 a=3 a=4", select("descendant::a"));
        assertEquals("a=3", select("descendant::a[3]"));
        assertEquals("b=x", select("descendant-or-self::b"));
        assertEquals(4.0, evaluate("count(//a)").getNumberValue());
    }

    @Test
    void notEqualHoldsWhenSomeNodeDiffers() throws RecognitionException {
        // an a without a b child compares an empty set, which differs from nothing
        assertEquals("a=1x", select("a[b != 'y']"));
        assertEquals("true", evaluate("a != '2'").getStringValue());
        assertEquals("true", evaluate("a != a[2]").getStringValue());
        assertEquals("true", evaluate("2 != a").getStringValue());
        assertEquals("false", evaluate("'y' != b").getStringValue());
        // against a boolean the set counts as its boolean value
        assertEquals("false", evaluate("false() != b").getStringValue());
    }

    @Test
    void theNotEqualOperatorOnANodeSetHoldsWhenSomeNodeDiffers() {
        NodeSetResult as = new NodeSetResult(new ListNodeSet(List.<DomLocation>of(
                element(names, "a", text("1")), element(names, "a", text("2")))));
        NodeSetResult none = new NodeSetResult(new EmptyNodeSet());
        NotEqualsOperator notEqual = new NotEqualsOperator();
        assertTrue(notEqual.evaluate(as, new StringValue("2")).getBooleanValue());
        assertTrue(notEqual.evaluate(new NumberValue(2), as).getBooleanValue());
        assertFalse(notEqual.evaluate(none, new StringValue("y")).getBooleanValue());
        assertFalse(notEqual.evaluate(new StringValue("y"), none).getBooleanValue());
        assertFalse(notEqual.evaluate(new BooleanResult(false), none).getBooleanValue());
    }

    @Test
    void theAdditionAndSubtractionOperatorsAddAndSubtract() {
        assertEquals(7.0, new AdditionOperator().evaluate(new NumberValue(5), new NumberValue(2)).getNumberValue());
        assertEquals(3.0, new SubtractionOperator().evaluate(new NumberValue(5), new NumberValue(2)).getNumberValue());
    }

    @Test
    void aStringMatchSetCountsPositionsAfreshOnEachRestart() {
        NodeSet matches = new StringMatchRangeSet(new NodeSetExpression(new SingleNodeSet(text("abc"))),
                new StringLiteral("'b'"), null, null);
        matches.setContext(null, root, 1, new SingleNodeSet(root), root);
        matches.restart();
        matches.restart();
        assertEquals(1, matches.getIndex());
    }

    @Test
    void anOrderedUniqueSetStepsOnFromItsFirstNode() throws RecognitionException {
        NodeSet as = new OrderedUniqueNodeSet(evaluate("a").getNodeSetValue());
        assertEquals("1x", ((DomLocation) as.getFirstNode()).getStringValue());
        assertEquals("2", ((DomLocation) as.getNextNode()).getStringValue());
    }

    @Test
    void aFilteredUnionTakesItsStringValueFromTheFirstMatchInDocumentOrder() throws RecognitionException {
        // the union yields c/a (3) before a (1x, 2, 4); of the matches 3, 2 and 4, a=2 comes first
        assertEquals("2", evaluate("string((c/a | a)[. > 1])").getStringValue());
    }

    @Test
    void aFractionalPositionIsCountedAsItIsSelected() throws RecognitionException {
        // a=2 at position 2 gives 2.5, which selects position 2, as a[2.5] does
        assertEquals("a=2", select("a[number(.) + 0.5]"));
        assertEquals(1.0, evaluate("count(a[number(.) + 0.5])").getNumberValue());
    }

    @Test
    void theFollowingAxisOfAnAttributeStartsInsideItsElement() {
        Cmd.exitOnError = false;
        String bootstrap = dir.resolve("fed.bootstrap").toString();
        Cmd.main(new String[] { "create-federation", "--supasswd", "secret", "-f", bootstrap, "-y" });
        Cmd.main(new String[] { "create-database", "-f", bootstrap, "-p", "secret", "--adminpwd", "adm", "db1", "-y" });
        MinetraSessionIf session = BehindLicenceSession.open(MinetraDriverFactory.getDriver(bootstrap), "secret", "db1");
        session.begin();
        try {
            MinetraDocumentIf document = session.getDatabase().getRoot().createDocument(null, "r", null);
            Element a = document.createElement("a");
            a.setAttribute("x", "1");
            a.appendChild(document.createProcessingInstruction("p", "in"));
            document.getDocumentElement().appendChild(a);
            document.getDocumentElement().appendChild(document.createProcessingInstruction("p", "out"));
            // an attribute comes before the children of its element, as DomNodeComparator orders them
            MinetraNodeIf r = (MinetraNodeIf) document.getDocumentElement();
            String following = "a/@x/following::processing-instruction('p')";
            assertEquals("in", r.executeXPathQuery("string(" + following + ")", r.createXPathContext()).getStringValue());
            assertEquals(2.0, r.executeXPathQuery("count(" + following + ")", r.createXPathContext()).getNumberValue());
        } finally {
            session.rollback();
            MinetraDriverFactory.getDriver(bootstrap).close();
        }
    }
}
