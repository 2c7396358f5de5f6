package com.minetra.xquery.serialization;

import com.minetra.xDB_10_5_13.DomXMLReader;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An XML serializer implementation.
 * 
 */
public class XmlStreamSerializer
		extends AbstractSerializer {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.Serializer#serialize(org.xml.sax.InputSource
	 * , org.xml.sax.XMLReader,
	 * com.minetra.xquery.serialization.SerializationOptions,
	 * java.io.OutputStream)
	 */
	@Override
	public void serialize(InputSource source, XMLReader reader, SerializationOptions options, OutputStream out) {
		// Arguments are checked before any encoder is created, so nothing is written when one is
		// null.
		if(source == null) {
			throw new NullPointerException("<null> source");
		}
		if(reader == null) {
			throw new NullPointerException("<null> reader");
		}
		if(out == null) {
			throw new NullPointerException("<null> out");
		}

		// A null writer makes serializeSource build a StreamEncoder over out.
		serializeSource(source, reader, options, out, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.Serializer#serialize(org.xml.sax.InputSource
	 * , org.xml.sax.XMLReader,
	 * com.minetra.xquery.serialization.SerializationOptions,
	 * java.io.Writer)
	 */
	@Override
	public void serialize(InputSource source, XMLReader reader, SerializationOptions options, Writer writer) {
		if(source == null) {
			throw new NullPointerException("<null> source");
		}
		if(reader == null) {
			throw new NullPointerException("<null> reader");
		}
		if(writer == null) {
			throw new NullPointerException("<null> writer");
		}

		serializeSource(source, reader, options, null, writer);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.Serializer#serialize(org.w3c.dom.Node,
	 * com.minetra.xquery.serialization.SerializationOptions,
	 * java.io.OutputStream)
	 */
	@Override
	public void serialize(Node node, SerializationOptions options, OutputStream out) {
		// No InputSource is needed because the node is read directly.
		if(node == null) {
			throw new NullPointerException("<null> node");
		}
		if(out == null) {
			throw new NullPointerException("<null> out");
		}

		serializeNode(node, options, out, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.Serializer#serialize(org.w3c.dom.Node,
	 * com.minetra.xquery.serialization.SerializationOptions,
	 * java.io.Writer)
	 */
	@Override
	public void serialize(Node node, SerializationOptions options, Writer writer) {
		if(node == null) {
			throw new NullPointerException("<null> node");
		}
		if(writer == null) {
			throw new NullPointerException("<null> writer");
		}

		serializeNode(node, options, null, writer);
	}

	private void serializeSource(InputSource source, XMLReader reader, SerializationOptions options, OutputStream out, Writer writer) {
		// The public serialize methods never reach this with both targets null. A direct call that
		// does returns silently, whereas createSAXResult throws.
		if(writer == null && out == null) {
			return;
		}

		// If both targets are given, the writer is used and out is ignored.
		Encoder encoder = (writer == null) ? (Encoder) new StreamEncoder(out) : (Encoder) new WriterEncoder(writer);
		serialize(source, reader, options, encoder);
	}

	private void serializeNode(Node node, SerializationOptions options, OutputStream out, Writer writer) {
		if(writer == null && out == null) {
			return;
		}

		// The DOM subtree is fed as SAX events, so the source passed on is null.
		DomXMLReader dom2sax = new DomXMLReader(node, false, null);
		serializeSource(null, dom2sax, options, out, writer);
	}

	/**
	 * <p>Creates new {@link SAXResult} instance accepting SAX events to be serialized.</p>
	 * <p>Either an <code>out</code> or a <code>writer</code> parameter can be <code>null</code>, but not both.</p>
	 *
	 * @param options the serialization options. If <code>null</code>, {@link #getOptions()} is used.
	 * @param out the byte output stream, used if <code>writer</code> is <code>null</code>.
	 * @param writer the character sink for serialization. If <code>null</code>, data is written into the
	 * <code>out</code> stream.
	 * @return an implementation of transformation API Result that will receive parse events and subsequently produce the
	 * serialized output.
	 */
	public SerializerResult createSAXResult(SerializationOptions options, OutputStream out, Writer writer) {
		if(writer == null && out == null) {
			throw new IllegalArgumentException("No out nor writer");
		}

		// If both targets are given, the writer is used.
		Encoder encoder = (writer == null) ? (Encoder) new StreamEncoder(out) : (Encoder) new WriterEncoder(writer);

		if(options == null) {
			options = getOptions();
		}
		try {
			// May be null if the options don't set an encoding; that null is passed to init.
			String encoding = SerializationOptionUtils.getStringOption(options, SerializationOptions.ENCODING);
			SerializationPipeline serializationPipeline = createPipeline(options, encoder);
			encoder.init(encoding);
			SerializerResult saxResult = new SerializerResult(encoder);
			SaxAdapter saxDriver = new SaxAdapter(serializationPipeline);
			// Both handlers are wired so that lexical events such as comments and CDATA boundaries
			// also reach the pipeline.
			saxResult.setHandler(saxDriver.getContentHandler());
			saxResult.setLexicalHandler(saxDriver.getLexicalHandler());
			// Any exception thrown while building is rethrown wrapped as SERIALIZATION_FAILED.
			return saxResult;
		} catch(Exception e) {
			//!!!tbd proper error
			throw new SerializationException(SerializationException.SERIALIZATION_FAILED, e, new Object[0]);
		}
	}

	/**
	 * Callers must call close() after the last SAX event; otherwise buffered output may never
	 * reach the target.
	 */
	public static final class SerializerResult
			extends SAXResult {
		private final Encoder encoder;

		public SerializerResult(Encoder encoder) {
			this.encoder = encoder;
		}

		/**
		 * Let the implementation flush internal component, encoder in particular.
		 */
		public void close() {
			try {
				// With a WriterEncoder this also closes the caller's Writer.
				encoder.close();
			} catch(Exception e) {
				//!!!tbd proper error
				throw new SerializationException(SerializationException.SERIALIZATION_FAILED, e, new Object[0]);
			}
		}
	}
}
