package com.minetra.xquery.serialization;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.QName;

/**
 * Writes the XML 1.0 markup (declaration, doctype, tags, attributes, comments, processing
 * instructions, CDATA sections) and sends character data through chains of stages. Subclasses
 * choose the stages: text (no escaping), content and attribute (escaping), normalization (comments
 * and processing instructions), CDATA, and percent encoding (URI attributes of the HTML methods).
 */
public abstract class BaseXML10SerializationPipeline extends SerializationPipeline {

    private static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    /**
     * Set in setUp, which runs from the super constructor: these fields have no initialisers, so
     * the values stay.
     */
    private PipelineStage textStage;
    private PipelineStage contentStage;
    private PipelineStage attributeStage;
    private PipelineStage normalizationStage;
    private PipelineStage cdataStage;
    private PipelineStage percentEncodingStage;

    /**
     * Open elements, innermost first; created on first use because setUp runs before initialisers.
     */
    private Deque<State> openElements;
    private boolean rootStarted;

    protected BaseXML10SerializationPipeline(final SerializationOptions options, final Encoder encoder) {
        super(options, encoder);
    }

    @Override
    protected void setUp() {
        textStage = createTextStage();
        contentStage = createContentStage();
        attributeStage = createAttributeStage();
        normalizationStage = createNormalizationStage();
        cdataStage = createCdataStage();
        percentEncodingStage = createPercentEncodingStage();
    }

    protected abstract PipelineStage createTextStage();

    protected abstract PipelineStage createContentStage();

    protected abstract PipelineStage createAttributeStage();

    protected abstract PipelineStage createEscapingStage(boolean attr);

    protected abstract PipelineStage createNormalizationStage();

    protected abstract PipelineStage createCdataStage();

    protected abstract PipelineStage createPercentEncodingStage();

    /**
     * True for the xml method; the xhtml pipelines answer false, which enables URI escaping of
     * their URI attributes.
     */
    protected boolean isXmlMethod() {
        return true;
    }

    @Override
    public void startDocument() {
        writeDocumentStart();
        if (!omitXmlDeclaration) {
            writeXmlDeclaration();
        }
    }

    @Override
    public void endDocument() {
        finishDocument();
    }

    /**
     * Writes the byte order mark when it is asked for.
     */
    protected void writeDocumentStart() {
        if (byteOrderMark) {
            writeRawChar('\uFEFF');
        }
    }

    protected void finishDocument() {
        closeStartTag();
    }

    protected void writeXmlDeclaration() {
        writeRaw("<?xml version=\"");
        writeRaw(version == null ? "1.0" : version);
        writeRawChar('"');
        if (encoding != null) {
            writeRaw(" encoding=\"");
            writeRaw(encoding);
            writeRawChar('"');
        }
        if (standalone != null && !SerializationOptionsFactory.VALUE_OMIT.equals(standalone)) {
            writeRaw(" standalone=\"");
            writeRaw(standalone);
            writeRawChar('"');
        }
        writeRaw("?>");
    }

    @Override
    public void startElement(final String uri, final String localName, final String name) {
        closeStartTag();
        if (!rootStarted) {
            rootStarted = true;
            if (doctypeSystem != null) {
                writeRaw("<!DOCTYPE ");
                writeRaw(name);
                if (doctypePublic != null) {
                    writeRaw(" PUBLIC \"");
                    writeRaw(doctypePublic);
                    writeRaw("\" \"");
                } else {
                    writeRaw(" SYSTEM \"");
                }
                writeRaw(doctypeSystem);
                writeRaw("\">");
            }
        }
        writeRawChar('<');
        writeRaw(name);
        elements().push(new State(uri, localName, name));
    }

    @Override
    public void endElement(final String uri, final String localName, final String name) {
        final State state = getCurrentState();
        if (state.isStartTagOpen()) {
            writeRaw("/>");
        } else {
            writeRaw("</");
            writeRaw(name);
            writeRawChar('>');
        }
        state.setInContent(false);
        state.finish();
    }

    @Override
    public void attribute(final String uri, final String localName, final String name, final String value) {
        if (!shouldSerializeAttribute(uri, localName, name, value)) {
            return;
        }
        final State element = getCurrentState();
        writeRawChar(' ');
        writeRaw(name);
        writeRaw("=\"");
        if (escapeUriAttributes && !isXmlMethod() && element != null
                && isUriAttribute(uri, localName, name, value, element.uri, element.localName, element.name)) {
            write(percentEncodingStage, value);
        } else {
            writeEscaped(value, true);
        }
        writeRawChar('"');
    }

    /**
     * XML 1.0 cannot undeclare a prefix, so a declaration xmlns:p="" is dropped.
     */
    protected boolean shouldSerializeAttribute(final String uri, final String localName, final String name, final String value) {
        return !(XMLNS_NAMESPACE.equals(uri) && name.startsWith("xmlns:") && (value == null || value.length() == 0));
    }

    protected boolean isUriAttribute(final String uri, final String localName, final String name, final String value,
                                     final String elementURI, final String elementLocalName, final String elementName) {
        return false;
    }

    @Override
    public void processingInstruction(final String target, final String data) {
        closeStartTag();
        writeRaw("<?");
        writeRaw(target);
        if (data != null && data.length() > 0) {
            writeRawChar(' ');
            write(normalizationStage, data);
        }
        writeRaw("?>");
    }

    @Override
    public void comment(final char[] ch, final int start, final int length) {
        closeStartTag();
        writeRaw("<!--");
        for (int i = start; i < start + length; i++) {
            normalizationStage.write(ch[i]);
        }
        normalizationStage.flush();
        writeRaw("-->");
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) {
        closeStartTag();
        final State element = getCurrentState();
        if (element != null && cdataSectionElements != null && length > 0
                && cdataSectionElements.contains(new QName(element.uri == null ? "" : element.uri, element.localName))) {
            for (int i = start; i < start + length; i++) {
                cdataStage.write(ch[i]);
            }
            cdataStage.flush();
        } else {
            writeText(ch, start, length, true);
        }
    }

    /**
     * Writes character data, escaped as element content or, without escape, only encoded.
     */
    protected void writeText(final char[] ch, final int start, final int length, final boolean escape) {
        final PipelineStage stage = escape ? contentStage : textStage;
        for (int i = start; i < start + length; i++) {
            stage.write(ch[i]);
        }
        stage.flush();
    }

    protected void writeEscaped(final String text, final boolean attr) {
        write(attr ? attributeStage : contentStage, text);
    }

    protected void writeRaw(final String text) {
        getEncoder().writeChars(text);
    }

    protected void writeRawChar(final char ch) {
        getEncoder().writeChar(ch);
    }

    /**
     * Ends an open start tag with '>'; the element is then in its content.
     */
    protected void closeStartTag() {
        final State state = getCurrentState();
        if (state != null && state.isStartTagOpen()) {
            writeRawChar('>');
            state.startTagOpen = false;
            state.setInContent(true);
        }
    }

    /**
     * The innermost open element, or null outside the root element.
     */
    protected State getCurrentState() {
        return elements().peek();
    }

    private Deque<State> elements() {
        if (openElements == null) {
            openElements = new ArrayDeque<State>();
        }
        return openElements;
    }

    private static void write(final PipelineStage stage, final String text) {
        for (int i = 0, n = text.length(); i < n; i++) {
            stage.write(text.charAt(i));
        }
        stage.flush();
    }

    /**
     * One open element.
     */
    protected final class State {
        private final String uri;
        private final String localName;
        private final String name;
        private boolean startTagOpen = true;
        private boolean inContent;

        State(final String uri, final String localName, final String name) {
            this.uri = uri;
            this.localName = localName;
            this.name = name;
        }

        public boolean isStartTagOpen() {
            return startTagOpen;
        }

        public void setInContent(final boolean inContent) {
            this.inContent = inContent;
        }

        /**
         * The element is written: it is no longer open.
         */
        public void finish() {
            elements().remove(this);
        }
    }

    /**
     * One step of a character chain; emitChar and emitString hand characters to the next step.
     */
    protected abstract static class PipelineStage {
        private final PipelineStage next;

        protected PipelineStage(final PipelineStage next) {
            this.next = next;
        }

        public abstract void write(char ch);

        /**
         * Ends what a stage holds open (a CDATA section, text waiting for normalization) at the end
         * of a text.
         */
        public void flush() {
            if (next != null) {
                next.flush();
            }
        }

        protected void emitChar(final char ch) {
            next.write(ch);
        }

        protected void emitString(final String text) {
            for (int i = 0, n = text.length(); i < n; i++) {
                next.write(text.charAt(i));
            }
        }
    }

    /**
     * Last step: hands characters to the encoder. With charRefs set, a character the encoding
     * cannot represent is written as a character reference.
     */
    protected static final class CharEncodeStage extends PipelineStage {
        private final Encoder encoder;
        private final boolean charRefs;

        public CharEncodeStage(final Encoder encoder, final PipelineStage next, final boolean charRefs) {
            super(next);
            this.encoder = encoder;
            this.charRefs = charRefs;
        }

        @Override
        public void write(final char ch) {
            if (charRefs && !Character.isSurrogate(ch) && !encoder.canEncode(ch)) {
                encoder.writeChars("&#" + (int) ch + ";");
            } else {
                encoder.writeChar(ch);
            }
        }
    }

    /**
     * Applies character maps. Character maps are not supported (the options refuse
     * use-character-maps), so every character goes on to the next step; a mapped string would go
     * to the encoding step unescaped.
     */
    protected static final class CharMappingStage extends PipelineStage {
        private final PipelineStage mapped;

        public CharMappingStage(final PipelineStage mapped, final PipelineStage next) {
            super(next);
            this.mapped = mapped;
        }

        @Override
        public void write(final char ch) {
            emitChar(ch);
        }

        @Override
        public void flush() {
            super.flush();
            mapped.flush();
        }
    }

    /**
     * Escapes the markup characters of element content or, with attr set, of an attribute value.
     */
    protected static class TextEscapeStage extends PipelineStage {
        private final boolean attr;

        public TextEscapeStage(final PipelineStage next, final boolean attr) {
            super(next);
            this.attr = attr;
        }

        @Override
        public void write(final char ch) {
            escape(ch);
        }

        protected void escape(final int ch) {
            switch (ch) {
                case '<':
                    emitString("&lt;");
                    break;
                case '>':
                    emitString("&gt;");
                    break;
                case '&':
                    emitString("&amp;");
                    break;
                case '\r':
                    writeCharReference((char) ch);
                    break;
                case '"':
                case '\n':
                case '\t':
                    if (attr) {
                        if (ch == '"') {
                            emitString("&quot;");
                        } else {
                            writeCharReference((char) ch);
                        }
                    } else {
                        emitChar((char) ch);
                    }
                    break;
                default:
                    emitChar((char) ch);
                    break;
            }
        }

        protected void writeCharReference(final char ch) {
            emitString("&#x" + Integer.toHexString(ch).toUpperCase() + ";");
        }
    }

    /**
     * Writes text as a CDATA section, splitting it at "]]>" and around characters the encoding
     * cannot represent (those go out as character references).
     */
    protected static final class CdataStage extends PipelineStage {
        private final Encoder encoder;
        private boolean open;
        private int closingBrackets;

        public CdataStage(final Encoder encoder, final PipelineStage next) {
            super(next);
            this.encoder = encoder;
        }

        @Override
        public void write(final char ch) {
            if (!Character.isSurrogate(ch) && !encoder.canEncode(ch)) {
                closeSection();
                emitChar(ch);
                return;
            }
            if (!open) {
                emitString("<![CDATA[");
                open = true;
            }
            if (ch == '>' && closingBrackets >= 2) {
                emitString("]]><![CDATA[");
            }
            closingBrackets = ch == ']' ? closingBrackets + 1 : 0;
            emitChar(ch);
        }

        @Override
        public void flush() {
            closeSection();
            super.flush();
        }

        private void closeSection() {
            if (open) {
                emitString("]]>");
                open = false;
            }
            closingBrackets = 0;
        }
    }
}
