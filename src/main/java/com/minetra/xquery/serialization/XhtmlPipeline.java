/*
 * Adapts the XML 1.0 pipeline to XHTML and reports that it is not the XML method. When
 * include-content-type is set, it writes a Content-Type meta element straight after the start tag
 * of an XHTML head. From then on each XHTML meta element is held back with its attributes until
 * its end, then written by hand unless its http-equiv is Content-Type, so the generated tag is not
 * duplicated. Empty void elements end with " />" and others get a full end tag, and a fixed table
 * marks which XHTML attributes hold URIs.
 */
package com.minetra.xquery.serialization;

import java.util.ArrayList;
import java.util.List;

abstract class XhtmlPipeline extends Xml10SerializationPipeline {
    /**
     * Elements get XHTML treatment only when their namespace equals this URI exactly.
     */
    public final static String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /**
     * Set once the generated meta is written and never cleared, so each later XHTML meta in the
     * document is buffered, not only those inside head.
     */
    private boolean headWritten;
    /**
     * Non-null only between the start and end of a buffered meta; attribute calls in that window
     * are collected here.
     */
    private List<Attribute2> pendingMetaAttributes;

    /**
     * Holds one attribute's four strings until the meta element can be judged.
     */
    private static class Attribute2 {
        private final String uri;
        private final String localName;
        private final String name;
        private final String value;

        public Attribute2(String uri, String localName, String name, String value) {
            this.uri = uri;
            this.localName = localName;
            this.name = name;
            this.value = value;
        }

        public String getURI() {
            return uri;
        }

        public String getLocalName() {
            return localName;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    protected XhtmlPipeline(SerializationOptions options, Encoder encoder) {
        super(options, encoder);
    }

    @Override
    protected boolean isXmlMethod() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name) {
        // A buffered meta never reaches super.startElement, so the base pipeline keeps no state
        // for it and endElement skips the base handling too.
        if (headWritten && XHTML_NAMESPACE.equals(uri) && "meta".equals(localName)) {
            // Buffer the META tag until we know whether it has a Content-Type
            pendingMetaAttributes = new ArrayList<Attribute2>();
        }
        else {
            super.startElement(uri, localName, name);
            // Example: media-type unset and encoding UTF-8 give <meta http-equiv="Content-Type"
            // content="text/html; charset=UTF-8" /> right after the head start tag; the meta is
            // raw text, so closeStartTag runs before it.
            if (includeContentType && XHTML_NAMESPACE.equals(uri)
                    && "head".equals(localName)) {
                // Have to bump these values in order to output the meta
                // content-type within the head.
                closeStartTag();

                // Append the proper HTML headers for a document of this
                // mediaType and encoding to the output.
                // Update the state.
                writeRaw("<meta http-equiv=\"Content-Type\" content=\"");
                // A null media type falls back to text/html; the charset part is left out when no
                // encoding is set.
                writeEscaped(mediaType == null ? "text/html" : mediaType, false);
                if (encoding != null) {
                    writeEscaped("; charset=" + encoding, false);
                }
                writeRaw("\" />");
                headWritten = true;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        if (headWritten && XHTML_NAMESPACE.equals(uri) && "meta".equals(localName)) {
            if (pendingMetaAttributes != null) {
                // Avoid outputting Content-Type meta tags, since we already wrote one
                String httpEquiv = null;
                // The last http-equiv attribute wins, and the match is case-sensitive, so a value
                // of content-type is still written.
                for (Attribute2 attr : pendingMetaAttributes) {
                    if ("http-equiv".equals(attr.getName())) {
                        httpEquiv = attr.getValue();
                    }
                }
                if (!"Content-Type".equals(httpEquiv)) {
                    closeStartTag();
                    writeRaw("<meta");
                    // Attributes are written in arrival order with qualified names raw and values
                    // escaped; their namespace URIs are not used.
                    for (Attribute2 attr : pendingMetaAttributes) {
                        writeRawChar(' ');
                        writeRaw(attr.getName());
                        writeRaw("=\"");
                        writeEscaped(attr.getValue(), false);
                        writeRawChar('"');
                    }
                    writeRaw(" />");
                }
                // Clearing ends buffering, so later attribute calls go to the base pipeline.
                pendingMetaAttributes = null;
            }
        }
        else {
            // This element went through super.startElement, so the base state describes it.
            final BaseXML10SerializationPipeline.State state = getCurrentState();

            // Emit a close that compacts empty elements or makes sure the open tag is closed
            if (state.isStartTagOpen() && isEmptyElement(uri, localName)) {
                writeRaw(" />");
            }
            else {
                if (state.isStartTagOpen()) {
                    writeRawChar('>');
                }
                writeRaw("</");
                writeRaw(name);
                writeRawChar('>');
            }
            // No longer processing the content of the element
            state.setInContent(false);
            state.finish();
        }
    }

    @Override
    public void attribute(String uri, String localName, String name, String value) {
        if (headWritten && pendingMetaAttributes != null) {
            // Buffer any attributes until we know whether the META element has a Content-Type
            final Attribute2 attr = new Attribute2(uri, localName, name, value);
            pendingMetaAttributes.add(attr);
        }
        else {
            super.attribute(uri, localName, name, value);
        }
    }


    /**
     * Only elements in the XHTML namespace qualify, so a br with no namespace is closed as
     * <br></br>.
     */
    private boolean isEmptyElement(String uri, String localName) {
        // Empty XHTML elements, including the Transitional ones
        if (XHTML_NAMESPACE.equals(uri)) {
            return "area".equals(localName) ||
                    "base".equals(localName) ||
                    "br".equals(localName) ||
                    "col".equals(localName) ||
                    "hr".equals(localName) ||
                    "img".equals(localName) ||
                    "input".equals(localName) ||
                    "link".equals(localName) ||
                    "meta".equals(localName) ||
                    "basefont".equals(localName) ||
                    "frame".equals(localName) ||
                    "isindex".equals(localName) ||
                    "param".equals(localName);
        }
        return false;
    }

    @Override
    protected boolean isUriAttribute(String uri, String localName, String name, String value,
                                     String elementURI, String elementLocalName, String elementName) {
        // Matches the attribute's qualified name against the element's local name, only for XHTML
        // elements: href on a is a URI attribute, href on div is not.
        if (XHTML_NAMESPACE.equals(elementURI)) {
            if ("action".equals(name) && "form".equals(elementLocalName)) {
                return true;
            }
            if ("archive".equals(name) && "object".equals(elementLocalName)) {
                return true;
            }
            if ("background".equals(name) && "body".equals(elementLocalName)) {
                return true;
            }
            if ("cite".equals(name) && ("blockquote".equals(elementLocalName)
                    || "del".equals(elementLocalName)
                    || "ins".equals(elementLocalName)
                    || "q".equals(elementLocalName))) {
                return true;
            }
            if ("classid".equals(name) && "object".equals(elementLocalName)) {
                return true;
            }
            if ("codebase".equals(name) && ("applet".equals(elementLocalName)
                    || "object".equals(elementLocalName))) {
                return true;
            }
            if ("data".equals(name) && "object".equals(elementLocalName)) {
                return true;
            }
            if ("datasrc".equals(name) && ("button".equals(elementLocalName)
                    || "div".equals(elementLocalName)
                    || "input".equals(elementLocalName)
                    || "object".equals(elementLocalName)
                    || "select".equals(elementLocalName)
                    || "span".equals(elementLocalName)
                    || "select".equals(elementLocalName)
                    || "textarea".equals(elementLocalName))) {
                return true;
            }
            if ("for".equals(name) && "script".equals(elementLocalName)) {
                return true;
            }
            if ("href".equals(name) && ("a".equals(elementLocalName)
                    || "area".equals(elementLocalName)
                    || "base".equals(elementLocalName)
                    || "link".equals(elementLocalName))) {
                return true;
            }
            if ("longdesc".equals(name) && ("frame".equals(elementLocalName)
                    || "iframe".equals(elementLocalName)
                    || "img".equals(elementLocalName))) {
                return true;
            }
            if ("name".equals(name) && "a".equals(elementLocalName)) {
                return true;
            }
            if ("profile".equals(name) && "head".equals(elementLocalName)) {
                return true;

            }
            if ("src".equals(name) && ("frame".equals(elementLocalName)
                    || "iframe".equals(elementLocalName)
                    || "img".equals(elementLocalName)
                    || "input".equals(elementLocalName)
                    || "script".equals(elementLocalName))) {
                return true;
            }
            if ("usemap".equals(name) && ("img".equals(elementLocalName)
                    || "input".equals(elementLocalName)
                    || "object".equals(elementLocalName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escaping stage that also escapes apostrophes.
     */
    protected static final class ApostropheEscapingWriter extends BaseXML10SerializationPipeline.TextEscapeStage {
        public ApostropheEscapingWriter(BaseXML10SerializationPipeline.PipelineStage next, boolean attr) {
            super(next, attr);
        }

        @Override
        protected void escape(int ch) {
            // An apostrophe becomes a character reference whichever attr flag the stage has; other
            // characters get the base escaping.
            if (ch == '\'') {
                writeCharReference((char) ch);
            }
            else {
                super.escape(ch);
            }
        }
    }
}
