/*
 * Reads a resource named by href and returns its content as one string. evaluate first checks the
 * optional encoding argument, then fetches the resource through Doc in unparsed-text mode. For a
 * blob it picks an encoding in this order: the content type's charset, then an XML declaration for
 * XML media types, then the caller's encoding, then ICU detection. It cross-checks that encoding
 * against the detected one and decodes the bytes, dropping a UTF-8 byte order mark. A document
 * node is returned as its serialized XML, and a missing resource raises FOUT1170.
 */
package com.minetra.xDB_10_5_11;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.minetra.dom.DomBasicLibraryChild;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.MimeTypes;
import com.minetra.xquery.ExprInfo;
import com.minetra.xquery.ResultSequence;
import com.minetra.xquery.SequenceType;
import com.minetra.xquery.SingleValueExpr;
import com.minetra.xquery.XQueryExpr;
import com.minetra.xquery.context.QueryContext2;
import com.minetra.xquery.functions.EagerArgsFunction;
import com.minetra.xquery.functions.seq.Doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.Node;

/** Implementation of the {@literal <}tt{@literal >}fn:unparsed-text{@literal <}/tt{@literal >} function */
public class UnparsedTextFunction extends EagerArgsFunction {
	/**
	 * Together with APPLICATION_XML_TYPE and any "+xml" suffix, these media types decide whether
	 * the XML declaration is sniffed for an encoding.
	 */
	private static final String TEXT_XML_TYPE = "text/xml";
	private static final String APPLICATION_XML_TYPE = "application/xml";

	/** {@inheritDoc} */
	@Override
	public boolean acceptsArgCount(int argc) {
		return (argc == 1 || argc == 2);
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType getResultType() {
		return SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3);
	}

	/**
	 * {@inheritDoc} Internal method; not intended for use in the client application.
	 */
	@Override
	protected XQueryValue evaluate(ExprInfo ec, QueryContext2 dc, XQueryValue[] args) {
		String href = args[0].asString();
		// With one argument there is no caller encoding. It stays null and takes part in the
		// fallbacks below.
		String inputEncoding = (args.length == 2) ? args[1].asString() : null;
		if (inputEncoding != null) {
			// must be syntactically ok
			checkCharset(ec, inputEncoding, "FOUT1190", "Parameter $encoding: ");
		}
		String encoding = null;
		// fetchResource returns null when Doc yields no item. That case ends in FOUT1170 at the
		// final else.
		DomBasicLibraryChild libChild = fetchResource(href, ec, dc);
		if (libChild != null) {
			// Only blob nodes go through encoding handling. Document nodes are serialized, and any
			// other node type falls through to return null.
			if (libChild.getNodeType() == MinetraNodeIf.BLOB_NODE) {
				// The blob is copied into memory once. Both ICU detection and the final decoding
				// work on this buffer.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					((MinetraBlobNodeIf) libChild).writeTo(bos);
				} catch (IOException e) {
					throw new MinetraXQueryErrorException(ec, "FOUT1170", e,
							"Unable to get content of unparsed text resource");
				}
				String contentType = libChild.getContentType();
				// may be null
				if (contentType != null) {
					// A charset taken from the content type wins over both sniffing and the
					// caller's encoding.
					encoding = MimeTypes.extractCharset(contentType);
					if (encoding == null) {
						String mediaType = MimeTypes.extractMimeType(contentType);
						if (isXmlMediaType(mediaType)) {
							// getContents supplies a separate stream for the sniffer. A null
							// result leads on to the caller's encoding.
							encoding = sniffEncoding(((MinetraBlobNodeIf) libChild).getContents());
						}
					}
					// This branch only runs when a content type is present. Without one, the
					// caller's encoding is taken below.
					if (encoding == null) {
						// fall back on 'default' encoding
						// may still be null
						encoding = inputEncoding;
					}
				}
				// one more verification on the bytes
				// throw error if actual is different from encoding
				// or if actual is not utf-8 and we do not know employed encoding
				byte[] bytes = bos.toByteArray();

				// Three cases follow. If there is no content type and the caller gave an encoding,
				// that encoding is used with no detection. If no encoding is known yet, ICU's
				// guess is used. Otherwise the chosen encoding must match ICU's guess.
				String detectedEncoding;
				if (contentType == null && inputEncoding != null) {
					// Without a content type the caller's encoding is used as given.
					encoding = inputEncoding;
					detectedEncoding = null;
				} else if (encoding == null) {
					// Reached when there is no content type and no caller encoding, or when a
					// content type is present but gave no usable encoding and the caller gave
					// none.
					detectedEncoding = detectEncoding(bytes);
					encoding = detectedEncoding;
					// must be syntactically ok
					checkCharset(ec, encoding, "FOUT1200", " Inferred encoding: ");
				} else {
					checkCharset(ec, encoding, "FOUT1190", " Detected encoding: ");
					detectedEncoding = detectEncoding(bytes);
					// compare Charset's not names as they may differ eg: ISO8859_1 vs. ISO-8859-1
					Charset detectedCharset = Charset.forName(detectedEncoding);
					Charset encodingCharset = Charset.forName(encoding);
					if (!detectedCharset.contains(encodingCharset) || !encodingCharset.contains(detectedCharset)) {
						throw new MinetraXQueryErrorException(ec, "FOUT1190", "Expected encoding : " + encoding
								+ " but was " + detectedEncoding);
					}
				}
				// With no content type and no caller encoding, only a detected UTF-8 is accepted.
				// For example, a detected ISO-8859-1 raises FOUT1200.
				if (inputEncoding == null && contentType == null && detectedEncoding != null
						&& !"utf-8".equalsIgnoreCase(detectedEncoding)) {
					throw new MinetraXQueryErrorException(ec, "FOUT1200", "Cannot infer encoding of resource: " + href);
				}
				String result;
				try {
					// The three BOM bytes EF BB BF are skipped so that no U+FEFF starts the
					// result. Only the exact name "UTF-8", in any case, triggers this.
					if ("UTF-8".equalsIgnoreCase(encoding) && hasUtf8Bom(bytes)) {
						result = new String(bytes, 3, bytes.length - 3, encoding);
					} else {
						// Decodes the whole buffer. An encoding the JVM cannot decode maps to
						// FOUT1190.
						result = bos.toString(encoding);
					}
				} catch (UnsupportedEncodingException e) {
					throw new MinetraXQueryErrorException(ec, "FOUT1190", e, "Inferred encoding : " + encoding);
				}
				return new StringValue(result);
			} else if (libChild.getNodeType() == Node.DOCUMENT_NODE) {
				// The document is returned as its XML serialization. No encoding checks apply
				// here.
				return new StringValue(((MinetraDocumentIf) libChild).toXml());
			}
		} else {
			throw new MinetraXQueryErrorException(ec, "FOUT1170", "Unable to find unparsed text resource " + href);
		}
		// Reached only for a found resource that is neither a blob nor a document.
		return null;
	}

	/**
	 * Builds a Doc in UNPARSED_TEXT mode and evaluates it on the href wrapped as a string. It
	 * casts the first item, which is null if the sequence is empty. Any MinetraXQueryException is
	 * rethrown as FOUT1170.
	 */
	private DomBasicLibraryChild fetchResource(String href, ExprInfo ec, QueryContext2 dc) {
		// same functionality as doc()
		Doc func = new Doc(Doc.FunctionType.UNPARSED_TEXT, true);
		XQueryExpr argExpr = new SingleValueExpr(ec, new StringValue(href));
		try {
			ResultSequence argResult = func.evaluate(ec, dc, true, new XQueryExpr[] { argExpr });
			return (DomBasicLibraryChild) argResult.nextItem();
		} catch (MinetraXQueryException e) {
			throw new MinetraXQueryErrorException(ec, "FOUT1170", e, "Error retrieving resource");
		}
	}

	/** {@inheritDoc} */
	@Override
	public SequenceType[] getSignatures(int argc) {
		if (argc == 1) {
			return ONE_ARG_TYPES;
		} else {
			return TWO_ARG_TYPES;
		}
	}

	private static final SequenceType[] ONE_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3), };
	private static final SequenceType[] TWO_ARG_TYPES = { SequenceType.atomicType(MinetraXQueryValueIf.STRING, (short) 3),
			SequenceType.ATOMIC_318 };

	/**
	 * Returns the name of ICU's best match for the raw bytes. It is a statistical guess, not a
	 * declared encoding.
	 */
	private String detectEncoding(byte[] bytes) {
		CharsetDetector detector = new CharsetDetector();
		detector.setText(bytes);
		CharsetMatch charsetMatch = detector.detect();
		return charsetMatch.getName();
	}

	/**
	 * Checks only that the name is legal and supported by the JVM. Each caller supplies its own
	 * error code and a message prefix.
	 */
	private void checkCharset(ExprInfo ec, String encoding, String w3cCode, String context) {
		try {
			Charset.forName(encoding);
		} catch (IllegalCharsetNameException e) {
			throw new MinetraXQueryErrorException(ec, w3cCode, e, context + "illegal charset name: " + encoding);
		} catch (UnsupportedCharsetException e) {
			throw new MinetraXQueryErrorException(ec, w3cCode, e, context + "unsupported charset name: " + encoding);
		}
	}

	/**
	 * application/xml and text/xml match in any case. The "+xml" test matches suffixed types such
	 * as image/svg+xml, and it is case-sensitive.
	 */
	private boolean isXmlMediaType(String mediaType) {
		if (mediaType.equalsIgnoreCase(APPLICATION_XML_TYPE)) {
			return true;
		} else if (mediaType.equalsIgnoreCase(TEXT_XML_TYPE)) {
			return true;
		} else if (mediaType.contains("+xml")) {
			return true;
		}
		return false;
	}

	private boolean hasUtf8Bom(byte[] input) {
		// Needs more than three bytes and the exact sequence EF BB BF at the start.
		if (input.length > 3 && input[0] == (byte) 0xef && input[1] == (byte) 0xbb && input[2] == (byte) 0xbf) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A Xerces parser that keeps two encodings. startDocument stores the encoding the scanner is
	 * reading with and clears any declared one. xmlDecl then stores the encoding named in the XML
	 * declaration, if there is one.
	 */
	private static class EncodingSniffer extends XMLDocumentParser {
		private String actualEncoding;
		private String declaredEncoding;

		/**
		 * Loading of the external DTD and resolution of external general and parameter entities
		 * are switched off in the parser configuration.
		 */
		EncodingSniffer() {
			// only the XML declaration is needed; nothing external is resolved
			fConfiguration.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			fConfiguration.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fConfiguration.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}

		public void startDocument(XMLLocator locator, String encoding, NamespaceContext namespaceContext,
				Augmentations augs) {
			actualEncoding = encoding;
			declaredEncoding = null;
		}

		public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) {
			declaredEncoding = encoding;
		}
	}

	/**
	 * Parses the whole stream and prefers the declared encoding over the one the scanner used. Any
	 * exception, including a parse error after the declaration was seen, yields null so that the
	 * caller's fallbacks apply.
	 */
	private String sniffEncoding(InputStream inputStream) {
		try {
			XMLInputSource document = new XMLInputSource(null, null, null, inputStream, null);
			EncodingSniffer parser = new EncodingSniffer();
			parser.parse(document);
			return (parser.declaredEncoding != null) ? parser.declaredEncoding : parser.actualEncoding;
		} catch (Exception e) {
			return null;
		}
	}
}
