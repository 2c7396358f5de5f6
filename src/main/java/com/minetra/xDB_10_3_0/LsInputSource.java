package com.minetra.xDB_10_3_0;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMException;
import org.w3c.dom.ls.LSInput;

/**
 * Holds the data and identifiers for one LSInput. At most one of byteStream, characterStream and
 * stringData is non-null at a time, because each of their setters clears the other two first.
 */
public class LsInputSource implements LSInput {
	/**
	 * Defaults to false until setCertifiedText is called.
	 */
	private boolean certifiedText;
	private InputStream byteStream;
	private Reader characterStream;
	private String stringData;
	private String encoding;
	private String publicId;
	private String systemId;
	private String baseURI;

	/**
	 * Keeps the three data sources mutually exclusive, so the last setter called wins. Encoding,
	 * identifiers and base URI are left as they are. A source cleared here is dropped, not closed.
	 */
	private void clearData() {
		this.byteStream = null;
		this.characterStream = null;
		this.stringData = null;
	}

	/**
	 * Create a new IS_Source
	 */
	public LsInputSource() {
	}

	/**
	 * A hint for the encoding of the source.
	 * <p>
	 * Note: setting the encoding attribute does not perform the actual
	 * encoding. For that purpose {@link #getByteStream byteStream} or
	 * {@link #getCharacterStream characterStream} must be implemented.
	 * 
	 * @return the preferred encoding for this data source.
	 * @see #getEncoding getEncoding
	 * @see #setEncoding setEncoding
	 */
	public String getEncoding() {
		return this.encoding;
	}

	/**
	 * A hint for the encoding of the source.
	 * <p>
	 * Note: setting the encoding attribute does not perform the actual
	 * encoding. For that purpose {@link #getByteStream byteStream} or
	 * {@link #getCharacterStream characterStream} must be implemented.
	 * 
	 * @param encoding
	 *            the preferred encoding for this data source.
	 * @see #getEncoding getEncoding
	 * @see #setEncoding setEncoding
	 */
	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

	/**
	 * The character stream for this input source.
	 * <p>
	 * If an input source has both a character stream and a byte stream, the
	 * character stream is preferred.
	 * <p>
	 * Closing this source is the responsibility of the caller
	 * 
	 * @return the character stream for this data source.
	 * 
	 * @see #getCharacterStream getCharacterStream
	 * @see #setCharacterStream setCharacterStream
	 */
	public Reader getCharacterStream() {
		return this.characterStream;
	}

	/**
	 * The character stream for this input source.
	 * <p>
	 * If an input source has both a character stream and a byte stream, the
	 * character stream is preferred.
	 * <p>
	 * Closing this source is the responsibility of the caller
	 * 
	 * @param characterStream
	 *            the character stream for this data source.
	 * 
	 * @see #getCharacterStream getCharacterStream
	 * @see #setCharacterStream setCharacterStream
	 */
	public void setCharacterStream(final Reader characterStream) {
		// Clearing first discards any byte stream or string data set earlier.
		this.clearData();
		this.characterStream = characterStream;
	}

	/**
	 * The byte stream for this input source.
	 * <p>
	 * If an input source has both a character stream and a byte stream, the
	 * character stream is preferred.
	 * <p>
	 * Closing this source is the responsibility of the caller
	 * 
	 * @return the byte stream for this data source.
	 * 
	 * @see #getByteStream getByteStream
	 * @see #setByteStream setByteStream
	 */
	public InputStream getByteStream() {
		return this.byteStream;
	}

	/**
	 * The byte stream for this input source.
	 * <p>
	 * If an input source has both a character stream and a byte stream, the
	 * character stream is preferred.
	 * <p>
	 * Closing this source is the responsibility of the caller
	 * 
	 * @param byteStream
	 *            the byte stream for this data source.
	 * 
	 * @see #getByteStream getByteStream
	 * @see #setByteStream setByteStream
	 */
	public void setByteStream(final InputStream byteStream) {
		this.clearData();
		this.byteStream = byteStream;
	}

	/**
	 * String data to be parsed directly.
	 * <p>
	 * If this attribute is non null, any character stream or byte stream must
	 * be ignored. The contents of the string must be parsed directly.
	 * <p>
	 * setting this value clears the inputstream and clears the reader
	 * 
	 * @return the string to be parsed, or null if none
	 * 
	 * @see #getStringData getStringData
	 * @see #setStringData setStringData
	 */
	public String getStringData() {
		return this.stringData;
	}

	/**
	 * String data to be parsed directly.
	 * <p>
	 * If this attribute is non null, any character stream or byte stream must
	 * be ignored. The contents of the string must be parsed directly.
	 * <p>
	 * setting this value clears the inputstream and clears the reader
	 * 
	 * @param stringData
	 *            the string to be parsed, or null if none
	 * 
	 * @see #getStringData getStringData
	 * @see #setStringData setStringData
	 */
	public void setStringData(final String stringData) {
		this.clearData();
		this.stringData = stringData;
	}

	/**
	 * The public identifier for this input source.
	 * <p>
	 * The public identifier is always optional: if there is none available, the
	 * attribute must return <code>null</code>. It is an error for a document to
	 * use the value specified by this attribute to attempt to locate the input
	 * entity.
	 * 
	 * @return the public identifier, or null if none was supplied.
	 * 
	 * @see #getPublicId getPublicId
	 * @see #setPublicId setPublicId
	 */
	public String getPublicId() {
		return this.publicId;
	}

	/**
	 * The public identifier for this input source.
	 * <p>
	 * The public identifier is always optional: if there is none available, the
	 * attribute must return <code>null</code>. It is an error for a document to
	 * use the value specified by this attribute to attempt to locate the input
	 * entity.
	 * 
	 * @param publicId
	 *            the public identifier, or null if none was supplied.
	 * 
	 * @see #getPublicId getPublicId
	 * @see #setPublicId setPublicId
	 */
	public void setPublicId(final String publicId) {
		this.publicId = publicId;
	}

	/**
	 * The system identifier for this input source.
	 * 
	 * @return the system identifier.
	 * @see #getSystemId getSystemId
	 * @see #setSystemId setSystemId
	 */
	public String getSystemId() {
		return this.systemId;
	}

	/**
	 * The system identifier for this input source.
	 * 
	 * @param systemId
	 *            the system identifier.
	 * @see #getSystemId getSystemId
	 * @see #setSystemId setSystemId
	 */
	public void setSystemId(final String systemId) {
		this.systemId = systemId;
	}

	/**
	 * The base URI to be used (see [<a
	 * href='http://www.w3.org/TR/2001/REC-xmlbase-20010627/'>XML Base</a>]) for
	 * resolving a relative <code>systemId</code> to an absolute URI.
	 * 
	 * @return the absolute base URI
	 * @see #getBaseURI getBaseURI
	 * @see #setBaseURI setBaseURI
	 */
	public String getBaseURI() {
		return this.baseURI;
	}

	/**
	 * The base URI to be used (see [<a
	 * href='http://www.w3.org/TR/2001/REC-xmlbase-20010627/'>XML Base</a>]) for
	 * resolving a relative <code>systemId</code> to an absolute URI.
	 * 
	 * @param baseURI
	 *            the absolute base URI
	 * @see #getBaseURI getBaseURI
	 * @see #setBaseURI setBaseURI
	 */
	public void setBaseURI(final String baseURI) {
		this.baseURI = baseURI;
	}

	/**
	 * The information about whether this input source is marked as certified
	 * (see <a
	 * href='http://www.w3.org/TR/2004/REC-xml-infoset-20040204#include-info'>
	 * Included in Literal</a>).
	 */
	public boolean getCertifiedText() {
		return this.certifiedText;
	}

	/**
	 * The information about whether this input source is marked as certified
	 * (see <a
	 * href='http://www.w3.org/TR/2004/REC-xml-infoset-20040204#include-info'>
	 * Included in Literal</a>).
	 */
	public void setCertifiedText(final boolean certifiedText) {
		this.certifiedText = certifiedText;
	}

	/**
	 * Reads the inputsource eagerly
	 * 
	 * @param ls
	 *            the {@link LSInput} to be read
	 * @return the complete contents of ls
	 * @throws IOException
	 *             if something goes wrong during the read
	 */
	public static String readAll(final LSInput ls) throws IOException {
		// Sources are tried in LSInput precedence order: string data, then character stream, then
		// byte stream, and last the URI built from base URI and system id.
		final String stringData = ls.getStringData();
		if (stringData != null) {
			return stringData;
		}
		Reader reader;
		InputStream opened = null;
		if (ls.getCharacterStream() != null) {
			reader = ls.getCharacterStream();
		} else if (ls.getByteStream() != null) {
			// The byte stream is decoded with the declared encoding, or with UTF-8 when none is
			// set.
			reader = createReader(ls.getByteStream(), ls.getEncoding());
		} else {
			// createDummy is false, so a missing system id gives null instead of a placeholder
			// file name.
			final String uri = resolveUri(ls.getBaseURI(), ls.getSystemId(), false);
			// resolveUri returns null only when the system id is null, whatever the base URI.
			if (uri == null) {
				throw new DOMException(DOMException.SYNTAX_ERR, "This inputsource contains no data-source");
			}
			final URL u = new URL(uri);
			opened = u.openStream();
			try {
				reader = createReader(opened, ls.getEncoding());
			} catch (final IOException e) {
				opened.close();
				throw e;
			}
		}
		// Reads in 1024-char chunks until read returns -1. A source with no content yields "". A
		// stream taken from ls is read to its end but not closed here; per the class contract the
		// caller closes it.
		final StringBuilder result = new StringBuilder();
		final char[] buf = new char[1024];
		try {
			for (int read = reader.read(buf); read != -1; read = reader.read(buf)) {
				result.append(buf, 0, read);
			}
		} finally {
			if (opened != null) {
				opened.close();
			}
		}
		return result.toString();
	}

	/**
	 * Create a reader for the given stream, using the given encoding
	 * 
	 * @param is
	 *            - the inputstream
	 * @param encoding
	 *            - the specified encoding, if null UTF-8 is used
	 * @return a reader for the given stream, using the given encoding
	 * @throws IOException
	 *             - when an error occurs during the creation of the reader, or
	 *             when a non-supported encoding is used
	 */
	private static Reader createReader(final InputStream is, final String encoding) throws IOException {
		// With an encoding name the JVM does not support, InputStreamReader throws
		// UnsupportedEncodingException, which is an IOException.
		if (encoding == null) {
			return new InputStreamReader(is, "UTF-8"); // default encoding
		}

		return new InputStreamReader(is, encoding);
	}

	/**
	 * Converts an {@link LSInput} to a {@link XMLInputSource}
	 * 
	 * @param input
	 *            the IS_Source
	 * @return the corresponding xerces inputsource
	 */
	public static XMLInputSource toXMLInputSource(final LSInput input) {
		// Null in gives null out.
		if (input == null) {
			return null;
		}
		final XMLInputSource to = new XMLInputSource(input.getPublicId(), input.getSystemId(), input.getBaseURI());
		// The order of these blocks matters because each later one overrides the source before it:
		// character stream replaces byte stream, and string data replaces both. This matches
		// LSInput precedence. The byte stream stays set on the result alongside any character
		// stream.
		if (input.getByteStream() != null) {
			to.setByteStream(input.getByteStream());
			to.setEncoding(input.getEncoding());
		}
		if (input.getCharacterStream() != null) {
			to.setCharacterStream(input.getCharacterStream());
			// The encoding is overwritten here, so any encoding copied for the byte stream is lost
			// once character input is present.
			to.setEncoding("UTF-16");
		}
		if (input.getStringData() != null) {
			to.setCharacterStream(new StringReader(input.getStringData()));
			to.setEncoding("UTF-16");
		}
		return to;
	}

	public static String resolveUri(final String baseUri, final String systemId, final boolean createDummy) {
		final String defaultName = "dummy.xml";
		if (baseUri == null) {
			return systemId;
		}
		String baseUri_ = baseUri;
		// The join always has exactly one slash: one is appended to the base here, and one leading
		// slash is dropped from the system id below. Only one is dropped, so "//a" gives base +
		// "/a".
		if (!baseUri_.endsWith("/")) {
			baseUri_ = baseUri_ + "/";
		}

		String result;
		if (systemId != null) {
			if (isAbsoluteUrl(systemId)) {
				result = systemId;
			} else {
				String systemId_ = systemId; 
				if (systemId.startsWith("/")) {
					systemId_ = systemId.substring(1);
				}
				result = baseUri_ + systemId_;
			}
		} else if (createDummy) {
			result = baseUri_ + defaultName;
		} else {
			result = null;
		}

		return result;
	}

	private static boolean isAbsoluteUrl(String uri) {
		uri = uri.replace('\\', '/');
		if (uri.indexOf(":/") != -1) {
			return (uri.indexOf(":/") < uri.indexOf("/"));
		}
		return false;
	}
}
