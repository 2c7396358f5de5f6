/*
 * declare emits nested start, element and end events that describe a content model. A RegexBuilder
 * turns those events into a Regex, whose match returns null for an accepted child sequence or a
 * message naming the problem. An EltDeclPrinter turns the same events into DTD text. Every start
 * call must be matched by its end call, in nested order.
 */
package com.minetra.dom.as;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The content model of an element declaration, walked into a RegexBuilder, decides which child
 * sequences an element may have; the same walk into an EltDeclPrinter gives its DTD form.
 */
class ContentModelRegexTest {

    /** Sends the walk of (a, (b | c)*, d?) to the builder, as DomSchemaDocument does. */
    private static void declare(EltDeclBuilder builder) {
        builder.startDecl(EltDeclBuilder.DeclType.ELEMENT_CONTENT);
        // The boolean is true exactly for the first item of its enclosing group: the outer
        // sequence, a in the sequence, and b in the choice.
        builder.startSeq(EltDeclBuilder.SeqType.SEQUENCE, EltDeclBuilder.MultType.ONE, true);
        builder.element("a", EltDeclBuilder.MultType.ONE, true);
        builder.startSeq(EltDeclBuilder.SeqType.CHOICE, EltDeclBuilder.MultType.ZERO_OR_MORE, false);
        builder.element("b", EltDeclBuilder.MultType.ONE, true);
        builder.element("c", EltDeclBuilder.MultType.ONE, false);
        builder.endSeq(EltDeclBuilder.SeqType.CHOICE, EltDeclBuilder.MultType.ZERO_OR_MORE);
        builder.element("d", EltDeclBuilder.MultType.ZERO_OR_ONE, false);
        builder.endSeq(EltDeclBuilder.SeqType.SEQUENCE, EltDeclBuilder.MultType.ONE);
        builder.endDecl(EltDeclBuilder.DeclType.ELEMENT_CONTENT);
    }

    private static Regex regex() {
        RegexBuilder builder = new RegexBuilder();
        declare(builder);
        // Element content gives product type 4; the mixed test below gives 3.
        assertEquals(4, builder.getProdType());
        return builder.getRegex();
    }

    private static List<String> children(String... names) {
        return Arrays.asList(names);
    }

    @Test
    void elementContentAcceptsTheSequencesOfItsModel() {
        Regex regex = regex();
        // a alone is accepted because the choice may occur zero times and d is optional.
        assertNull(regex.match(children("a")));
        assertNull(regex.match(children("a", "d")));
        assertNull(regex.match(children("a", "b", "c", "b", "d")));
        // The choice repeats, so c may follow c, and d may be left out.
        assertNull(regex.match(children("a", "c", "c")));
    }

    @Test
    void childOutOfPlaceIsReportedByName() {
        Regex regex = regex();
        // The first child that cannot be placed is reported. b cannot open the sequence, nothing
        // may follow d, and x is not in the model.
        assertEquals("Unexpected child: 'b'", regex.match(children("b", "a")));
        assertEquals("Unexpected child: 'c'", regex.match(children("a", "d", "c")));
        assertEquals("Unexpected child: 'x'", regex.match(children("a", "x")));
    }

    @Test
    void missingRequiredChildAsksForMore() {
        // An empty list lacks the required a, so the regex asks for more instead of naming a
        // child.
        assertEquals("More children expected", regex().match(Collections.<String>emptyList()));
    }

    @Test
    void mixedContentCollectsTheNamesAndPrintsAsPcdataChoice() {
        RegexBuilder builder = new RegexBuilder();
        EltDeclPrinter printer = new EltDeclPrinter();
        // Both builders receive the same events through their common type, so the printed form
        // describes the model that the regex checks.
        for (EltDeclBuilder b : Arrays.<EltDeclBuilder>asList(builder, printer)) {
            b.startDecl(EltDeclBuilder.DeclType.MIXED);
            b.element("a", EltDeclBuilder.MultType.ONE, false);
            b.element("b", EltDeclBuilder.MultType.ONE, false);
            b.endDecl(EltDeclBuilder.DeclType.MIXED);
        }
        assertEquals(3, builder.getProdType());
        // Only a and b are collected; #PCDATA is not counted as a name.
        assertEquals(2, builder.getNames().size());
        assertEquals("(#PCDATA | a | b)*", printer.getPrintedForm());
    }

    @Test
    void elementContentPrintsInDtdSyntax() {
        EltDeclPrinter printer = new EltDeclPrinter();
        declare(printer);
        String printed = printer.getPrintedForm();
        assertNotNull(printed);
        // Spaces are removed so only structure is compared. The outer parentheses enclose the
        // whole sequence.
        assertEquals("((a,(b|c)*,d?))", printed.replace(" ", ""));
    }
}
