package com.minetra.xquery.serialization;

import java.io.OutputStream;
import java.io.Writer;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Four entry points: SAX input or a DOM node, each written to bytes or to characters. Options
 * passed as null fall back to getOptions() from OptionsProvider. Callers must supply the source,
 * reader or node and the target, since XmlStreamSerializer rejects a null one with
 * NullPointerException before writing anything.
 */
public interface Serializer
		extends OptionsProvider {

	/**
	 * Serializes xml stream to the stream of bytes.
	 * 
	 * @param source the stream source, must not be <code>null</code>.
	 * @param reader the xml stream reader, must not be <code>null</code>.
	 * @param options the serialization options specified by client. If
	 *  <code>null</code>, {@link #getOptions()} is used.
	 * @param out the target stream, must not be <code>null</code>.
	 */
	public void serialize(InputSource source, XMLReader reader, SerializationOptions options, OutputStream out);

	/**
	 * Serializes xml stream to a character stream.
	 * 
	 * @param source the stream source, must not be <code>null</code>.
	 * @param reader the xml stream reader, must not be <code>null</code>.
	 * @param options the serialization options specified by client. If
	 *  <code>null</code>, {@link #getOptions()} is used.
	 * @param writer the target character stream, must not be <code>null</code>.
	 */
	public void serialize(InputSource source, XMLReader reader, SerializationOptions options, Writer writer);

	/**
	 * Serializes DOM node subtree to a byte stream.
	 * 
	 * @param node the node to be serialized. Cannot be <code>null</code> (xquery serializer doesn't support <code>null</code> input).
	 * @param options the serialization options specified by client. If
	 *  <code>null</code>, {@link #getOptions()} is used.
	 * @param out the target stream, must not be <code>null</code>.
	 */
	public void serialize(Node node, SerializationOptions options, OutputStream out);

	/**
	 * Serializes DOM node subtree to a character stream.
	 * 
	 * @param node the node to be serialized. Cannot be <code>null</code> (xquery serializer doesn't support <code>null</code> input).
	 * @param options the serialization options specified by client. If
	 *  <code>null</code>, {@link #getOptions()} is used.
	 * @param writer the target character stream, must not be <code>null</code>.
	 */
	public void serialize(Node node, SerializationOptions options, Writer writer);

}
