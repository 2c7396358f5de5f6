package com.minetra.xquery.serialization;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Abstract class containing code shared between the various {@link Serializer} implementations.
 */
abstract class AbstractSerializer implements Serializer {
    /**
     * Returns the factory defaults. Callers that pass null options to serialize get these.
     */
    @Override
    public SerializationOptions getOptions() {
        return SerializationOptionsFactory.createDefaultOptions();
    }

    /**
     * Serializes the contents of the specified <code>InputSource</code>, using the specified options and output stream.
     * This method requires you to provide the appropriate Encoder implementation in order to serialize. This
     * allows support for both stream and random access output streams.
     *
     * @param source            Source to serialize.
     * @param reader            Source reader.
     * @param options           Serialization options, if <code>null</code> will use <code>getOptions()</code>.
     * @param encoder           Encoder receiving the serialized output.
     * @throws com.minetra.xquery.serialization.SerializationException if serialization operation failed.
     */
    protected void serialize(InputSource source, XMLReader reader, SerializationOptions options, Encoder encoder) {
        // A null argument falls back on getOptions, so the pipeline always receives options.
        if (options == null) {
            options = getOptions();
        }
        try {
            final String encoding = SerializationOptionUtils.getStringOption(options, SerializationOptions.ENCODING);
            // The pipeline is built before encoder.init, so an unsupported method or version fails
            // before any encoding is set up.
            SerializationPipeline serializationPipeline = createPipeline(options, encoder);
            // StreamEncoder passes this name to Charset.forName. A null or unknown encoding
            // therefore fails here, before parsing starts.
            encoder.init(encoding);
            SaxAdapter saxDriver = new SaxAdapter(serializationPipeline);
            reader.setContentHandler(saxDriver.getContentHandler());
            // Without the lexical handler, comments and DTD boundaries never reach the adapter. A
            // reader that does not recognise this property throws, and that becomes a
            // serialization failure.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", saxDriver.getLexicalHandler());
            reader.parse(source);
            // Runs only after parse returns normally, and flushes the encoder's remaining bytes.
            encoder.close();
        }
        catch (SAXException e) {
            throw new SerializationException(SerializationException.SERIALIZATION_FAILED, e);
        }
        catch (Exception e) {
            throw new SerializationException(SerializationException.SERIALIZATION_FAILED, e);
        }
    }

    /**
     * Creates a pipeline instance for the method and version specified in the options.
     */
    protected SerializationPipeline createPipeline(SerializationOptions serializationOptions, Encoder encoder) {
        // Mapping: xml with a null or "1.0" version goes to Xml10SerializationPipeline, and xml
        // "1.1" to XmlNamespacePipeline. xhtml with null, "1.0" or "1.1" goes to
        // XmlEscapingPipeline, and text ignores the version. Anything else, including a null
        // method, is UNSUPPORTED_FEATURE.
        SerializationPipeline serializationPipeline;
        final QName method = SerializationOptionUtils.getQNameOption(serializationOptions, SerializationOptions.METHOD);
        final String version = SerializationOptionUtils.getStringOption(serializationOptions, SerializationOptions.VERSION);
        // Calling equals on the constant lets a null method fall through to the final else instead
        // of throwing NullPointerException.
        if (SerializationOptionsFactory.METHOD_XML.equals(method)) {
            if (version == null || "1.0".equals(version)) {
                serializationPipeline = new Xml10SerializationPipeline(serializationOptions, encoder);
            }
            else if ("1.1".equals(version)) {
                serializationPipeline = new XmlNamespacePipeline(serializationOptions, encoder);
            }
            else {
                throw new SerializationException(SerializationException.UNSUPPORTED_FEATURE, "XML version not supported: " + version);
            }
        }
        else if (SerializationOptionsFactory.METHOD_XHTML.equals(method)) {
            if (version == null || "1.0".equals(version) || "1.1".equals(version)) {
                serializationPipeline = new XmlEscapingPipeline(serializationOptions, encoder);
            }
            else {
                throw new SerializationException(SerializationException.UNSUPPORTED_FEATURE, "XHTML version not supported: " + version);
            }
        }
        else if (SerializationOptionsFactory.METHOD_TEXT.equals(method)) {
            serializationPipeline = new TextOnlySerializationPipeline(serializationOptions, encoder);
        }
        else {
            throw new SerializationException(SerializationException.UNSUPPORTED_FEATURE, "Method not supported: " + method);
        }
        return serializationPipeline;
    }
}
