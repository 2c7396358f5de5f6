/*
 * Checks XmlErrorCollector, which receives Xerces error callbacks, counts them and holds them
 * until deliverErrors hands them to a DOM error handler, here a lambda that appends to delivered.
 * addInfo names the node the last error concerns, and deliverErrors resolves that name against the
 * element being built. A null element keeps errors waiting, and the postponed flag decides whether
 * only those waiting errors go out. getAllMessages writes everything into one text, independent of
 * delivery.
 */
package com.minetra.core.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.xni.parser.XMLParseException;
import org.junit.jupiter.api.Test;
import org.w3c.dom.DOMError;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The parse errors of a document: counted, written into one text (errors, then fatal errors, then
 * warnings, at most 99 entries of a kind), and handed to the user's DOM error handler located at
 * the node being built, or at its attribute when the validator named one.
 */
class XmlErrorCollectorTest {

    /**
     * JUnit creates a new instance for each test, so delivered and collector start empty every
     * time.
     */
    private final List<DOMError> delivered = new ArrayList<DOMError>();

    private final XmlErrorCollector collector = new XmlErrorCollector(error -> delivered.add(error));

    private static XMLParseException problem(String message) {
        // No locator is given, so the exception carries only its message.
        return new XMLParseException(null, message);
    }

    private static Element element() throws Exception {
        // A DOM built with the JDK factory provides real Element and Attr nodes for the location
        // checks.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element elt = doc.createElement("a");
        elt.setAttribute("b", "1");
        doc.appendChild(elt);
        return elt;
    }

    @Test
    void anInvalidAttributeIsReportedAtThatAttribute() throws Exception {
        Element elt = element();
        collector.error("http://www.w3.org/TR/xml-schema-1", "cvc-type", problem("b is no date"));
        // The name given here is b, which the element holds as an attribute, so the error is
        // located at that Attr node.
        collector.addInfo(new XmlNodeName("b", "b", null, true));
        collector.deliverErrors(elt, false);

        assertEquals(1, delivered.size());
        DOMError error = delivered.get(0);
        assertEquals(DOMError.SEVERITY_ERROR, error.getSeverity());
        assertSame(elt.getAttributeNode("b"), error.getLocation().getRelatedNode());
        // The text after the "Message:" label is the exception's message.
        assertTrue(error.getMessage().contains("Message:     b is no date"));
        assertEquals(1, collector.getErrorCount());
    }

    @Test
    void withoutANamedAttributeTheErrorStaysAtTheNode() throws Exception {
        Element elt = element();
        collector.fatalError("d", "k", problem("broken"));
        // Element a has no attribute c, so the location falls back to the element itself.
        collector.addInfo(new XmlNodeName("c", "c", null, true));
        collector.deliverErrors(elt, false);
        assertSame(elt, delivered.get(0).getLocation().getRelatedNode());
        assertEquals(DOMError.SEVERITY_FATAL_ERROR, delivered.get(0).getSeverity());
    }

    @Test
    void errorsWithoutANodeWaitForAPostponedDelivery() throws Exception {
        collector.warning("d", "k", problem("first"));
        // Without a node the error cannot be located, so it is kept instead of delivered.
        collector.deliverErrors(null, false);
        assertTrue(delivered.isEmpty());

        collector.warning("d", "k", problem("second"));
        Element elt = element();
        // a postponed delivery hands out only the errors that waited for a node
        collector.deliverErrors(elt, true);
        assertEquals(1, delivered.size());
        assertTrue(delivered.get(0).getMessage().contains("first"));

        // A normal delivery then hands out the remaining error, so each error reaches the handler
        // exactly once.
        collector.deliverErrors(elt, false);
        assertEquals(2, delivered.size());
        assertTrue(delivered.get(1).getMessage().contains("second"));
    }

    @Test
    void theTextKeepsNinetyNineEntriesOfAKindAndPutsErrorsFirst() {
        collector.warning("d", "k", problem("a warning"));
        // 120 errors exceed the 99 entries the text keeps, while the count still records all 120.
        for (int i = 0; i < 120; i++) {
            collector.error("d", "k", problem("error " + i));
        }
        String text = collector.getAllMessages();
        assertEquals(120, collector.getErrorCount());
        assertEquals(1, collector.getWarningCount());
        // Entries are numbered within their kind. Entry 99 is present, and from 100 onward the
        // text holds the "Too many errors..." marker instead.
        assertTrue(text.contains("Parse Error: 99\n"));
        assertFalse(text.contains("Parse Error: 100\n"));
        // The error section, marker included, comes before the warning even though the warning
        // arrived first, so the order is by kind and not by arrival.
        assertTrue(text.indexOf("Too many errors...") < text.indexOf("Warning: 1\n"));
        // nothing reaches the user's handler before a delivery
        assertTrue(delivered.isEmpty());
    }
}
