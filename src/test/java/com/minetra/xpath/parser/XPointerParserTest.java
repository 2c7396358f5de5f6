/*
 * XPointerParser.evaluate is called on whole pointer strings, and the tests check the list it
 * returns: one object per part, in input order, typed by the part's kind. xmlns() gives a
 * declaration with its escapes resolved. element() gives NameChildSequence when it starts with a
 * name and ChildSequence when it starts with "/". xpointer() gives a query object. Every rejected
 * pointer throws with the same error code.
 */
package com.minetra.xpath.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.minetra.error.MinetraException;
import com.minetra.query.MinetraXPathQuery;
import com.minetra.xpath.BareName;
import com.minetra.xpath.ChildSequence;
import com.minetra.xpath.NameChildSequence;
import com.minetra.xpath.NamespaceDeclaration;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * XPointers split into their parts, in order: shorthand and element() pointers, xmlns()
 * declarations and xpointer() queries; what the framework does not allow is a parse error.
 */
class XPointerParserTest {

    @Test
    void partsInTheirOrder() {
        // The ^) inside the xmlns() data is an escaped parenthesis, so that declaration ends only
        // at the following ")".
        List<Object> parts = XPointerParser.evaluate(
                "xmlns(p=urn:x^)y) element(sec/2/1) element(/1) xpointer(//p:a[f(1)])");
        assertEquals(4, parts.size());
        NamespaceDeclaration declaration = assertInstanceOf(NamespaceDeclaration.class, parts.get(0));
        assertEquals("p", declaration.getPrefix());
        // the escape is resolved and the enclosing parentheses dropped
        assertEquals("urn:x)y", declaration.getNamespaceURI());
        assertInstanceOf(NameChildSequence.class, parts.get(1));
        assertInstanceOf(ChildSequence.class, parts.get(2));
        assertInstanceOf(MinetraXPathQuery.class, parts.get(3));
    }

    @Test
    void shorthandAndNameOnlyElementPointers() {
        assertInstanceOf(BareName.class, XPointerParser.evaluate("intro").get(0));
        assertInstanceOf(BareName.class, XPointerParser.evaluate("element(intro)").get(0));
    }

    @Test
    void malformedPointersAreParseErrors() {
        // Covers an unknown scheme, a zero child index, a name after the first step, an empty
        // prefix, and a shorthand followed by more text.
        for (String pointer : new String[] {"foo(bar)", "element(/0)", "element(a/b)", "xmlns(=u)", "intro rest"}) {
            // The pointer is passed as the assertion message, so a failure names the input that
            // did not throw.
            MinetraException e = assertThrows(MinetraException.class, () -> XPointerParser.evaluate(pointer), pointer);
            assertEquals(1001, e.getErrorCode(), pointer);
        }
    }
}
