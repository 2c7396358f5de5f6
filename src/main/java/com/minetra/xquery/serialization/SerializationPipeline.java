/*
 * Base for the event sinks that turn serialization events into encoded output. The constructor
 * copies each option it uses into final fields, then calls setUp. Subclasses implement the
 * document, element, attribute, processing-instruction, comment and character callbacks, which
 * SaxAdapter drives in document order, and write through the Encoder from getEncoder. An element's
 * attribute calls arrive after its startElement and before its content.
 */
package com.minetra.xquery.serialization;

import java.util.Set;

import javax.xml.namespace.QName;

public abstract class SerializationPipeline implements SerializationMarker {
    protected final String version;
    protected final String doctypePublic;
    protected final String doctypeSystem;
    protected final String encoding;
    protected final boolean byteOrderMark;
    protected final Set<QName> cdataSectionElements;
    protected final String normalizationForm;
    protected final boolean indent;
    protected final boolean omitXmlDeclaration;
    protected final String standalone;
    protected final boolean undeclarePrefixes;
    protected final String mediaType;
    protected final boolean includeContentType;
    protected final boolean escapeUriAttributes;
    private final Encoder encoder;

    protected SerializationPipeline(SerializationOptions options, Encoder encoder) {
        this.encoder = encoder;
        version = SerializationOptionUtils.getStringOption(options, SerializationOptions.VERSION);
        indent = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.INDENT);
        encoding = SerializationOptionUtils.getStringOption(options, SerializationOptions.ENCODING);
        byteOrderMark = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.BYTE_ORDER_MARK);
        doctypePublic = SerializationOptionUtils.getStringOption(options, SerializationOptions.DOCTYPE_PUBLIC);
        doctypeSystem = SerializationOptionUtils.getStringOption(options, SerializationOptions.DOCTYPE_SYSTEM);
        omitXmlDeclaration = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.OMIT_XML_DECLARATION);
        cdataSectionElements = SerializationOptionUtils.getQNameSetOption(options,
                SerializationOptions.CDATA_SECTION_ELEMENTS);
        normalizationForm = SerializationOptionUtils.getStringOption(options, SerializationOptions.NORMALIZATION_FORM);
        undeclarePrefixes = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.UNDECLARE_PREFIXES);
        standalone = SerializationOptionUtils.getStandaloneOption(options, SerializationOptions.STANDALONE);
        mediaType = SerializationOptionUtils.getStringOption(options, SerializationOptions.MEDIA_TYPE);
        includeContentType = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.INCLUDE_CONTENT_TYPE);
        escapeUriAttributes = SerializationOptionUtils.isOptionTrue(options, SerializationOptions.ESCAPE_URI_ATTRIBUTES);
        // setUp runs inside this constructor, after the fields above are set but before any
        // subclass field initializers or constructor body run, and before the serializer calls
        // init on the encoder, so it must not write output.
        setUp();
    }

    protected abstract void setUp();

    protected Encoder getEncoder() {
        return encoder;
    }

    public abstract void startDocument();

    public abstract void endDocument();

    public abstract void startElement(String uri, String localName, String name);

    public abstract void endElement(String uri, String localName, String name);

    public abstract void attribute(String uri, String localName, String name, String value);

    public abstract void processingInstruction(String target, String data);

    /**
     * comment and characters get a slice of the SAX reader's char array, which may be reused once
     * the call returns.
     */
    public abstract void comment(char[] ch, int start, int length);

    public abstract void characters(char[] ch, int start, int length);
}
