/*
 * Serializes a hand-built namespaced DOM and parses the text back. An attribute in the outer
 * element's namespace must stay in that namespace, even though the inner element binds the same
 * prefix p to another namespace.
 */
package com.minetra.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class MinetraNodeSerializerTest {

    @Test
    void anAttributeOfAnOuterNamespaceIsNotWrittenWithAPrefixRedeclaredInside() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element outer = document.createElementNS("urn:one", "p:outer");
        Element inner = document.createElementNS("urn:two", "p:inner");
        // The attribute carries no prefix. Since p means urn:two on this element, urn:one must be
        // written with another prefix, which the serializer declares itself.
        inner.setAttributeNS("urn:one", "a", "v");
        outer.appendChild(inner);
        document.appendChild(outer);

        StringWriter writer = new StringWriter();
        new MinetraNodeSerializer(writer, "UTF-8", false).serializeNode(document);

        Document read = factory.newDocumentBuilder().parse(new InputSource(new StringReader(writer.toString())));
        Element readInner = (Element) read.getDocumentElement().getFirstChild();
        assertEquals("v", readInner.getAttributeNS("urn:one", "a"), writer.toString());
        // A lookup under urn:two must find nothing, showing the attribute was not written with the
        // rebound p.
        assertEquals("", readInner.getAttributeNS("urn:two", "a"), writer.toString());
    }
}
