package com.minetra.util;

/**
 * Class with mime media types and related utility methods. <br>
 *
 */
public final class MimeTypes {
	private MimeTypes() {
		// no instances
	}

	public static final String OCTET_STREAM = "application/octet-stream";
	public static final String PDF = "application/pdf";
	public static final String RTF = "application/rtf";
	public static final String XML = "application/xml";
	public static final String ZIP = "application/zip";
	public static final String RELAX_NG_COMPACT = "application/relax-ng-compact-syntax";
	public static final String XPROC_XML = "application/xproc+xml";
	public static final String XQUERY = "application/xquery";
	public static final String XQUERY_XML = "application/xquery+xml";
	public static final String FORM_URLENCODED = "application/x-www-form-urlencoded";
	public static final String JSON = "application/json";

	public static final String TEXT_XML = "text/xml";
	public static final String TEXT_HTML = "text/html";
	public static final String TEXT_PLAIN = "text/plain";

	private static final String MULTIPART_PREFIX = "multipart/";

	public static final String WILDCARD = "*";

	/**
	 * Determines if the document has an XML mimeType Currently, this resolves to
	 * one of the following:
	 * <ul>
	 * <li>text/xml</li>
	 * <li>text/xml-external-parsed-entity</li>
	 * <li>application/xml</li>
	 * <li>*+xml</li>
	 * <li>*-xml</li>
	 * </ul>
	 * 
	 * @param mimeType
	 *            a mime type, not necessarily one of the constants of this class
	 * @return if resource has an XML mime type or not
	 */
	public static boolean isXMLType(String mimeType) {
		if (mimeType == null) {
			throw new NullPointerException("<null> mimeType");
		}
		// Matching ignores case. Parameters are not stripped, so "text/xml;charset=utf-8" fails
		// the equality tests; extractMimeType removes them first.
		String mimeTypeLC = mimeType.toLowerCase();
		// The suffix tests accept structured types such as "image/svg+xml".
		return TEXT_XML.equals(mimeTypeLC) || "text/xml-external-parsed-entity".equals(mimeTypeLC)
				|| XML.equals(mimeTypeLC) || mimeTypeLC.endsWith("+xml") || mimeTypeLC.endsWith("-xml");
	}

	/**
	 * Determines if the document has a text mimeType Currently, this resolves to
	 * one of the following:
	 * <ul>
	 * <li>text/*</li>
	 * <li>XML Type see above</li>
	 * <li>application/xquery</li>
	 * <li>application/relax-ng-compact-syntax</li>
	 * <li>application/x-www-form-urlencoded</li>
	 * <li>application/json</li>
	 * </ul>
	 * 
	 * @param mimeType
	 *            a mime type, not necessarily one of the constants of this class
	 * @return if resource has an text mime type or not
	 */
	public static boolean isTextType(String mimeType) {
		if (mimeType == null) {
			throw new NullPointerException("<null> mimeType");
		}
		String mimeTypeLC = mimeType.toLowerCase();
		// The "text/" prefix covers every text subtype, such as text/html and text/plain.
		return mimeTypeLC.startsWith("text/") || isXMLType(mimeTypeLC) || XQUERY.equals(mimeTypeLC)
				|| RELAX_NG_COMPACT.equals(mimeTypeLC) || FORM_URLENCODED.equals(mimeTypeLC) || JSON.equals(mimeTypeLC);
	}

	/**
	 * Determines if the document is of one of the multipart types
	 * 
	 * @param mimeType a mime type
	 * @return if resource has a multipart mime type or not
	 */
	public static boolean isMultipartType(String mimeType) {
		if (mimeType == null) {
			throw new NullPointerException("<null> mimeType");
		}
		String mimeTypeLC = mimeType.toLowerCase();
		return mimeTypeLC.startsWith(MULTIPART_PREFIX);
	}

	/**
	 * Extracts the main mime type from the content type.
	 * 
	 * @param contentType
	 *            a mime type, possibly with a semicolon followed by some
	 *            attribute(s).
	 * @return main mime type in lower case, or null if it has no '/'
	 */
	public static String extractMimeType(String contentType) {
		if (contentType == null) {
			throw new NullPointerException("<null> contentType");
		}
		String contentTypeLC = contentType.toLowerCase();
		// Only the part before the first semicolon is kept. It is trimmed only when a semicolon is
		// present.
		int semicolon = contentTypeLC.indexOf(';');
		String mimeType;
		if (semicolon == -1) {
			mimeType = contentTypeLC;
		} else {
			mimeType = contentTypeLC.substring(0, semicolon).trim();
		}
		// "text" gives null, and "TEXT/XML; charset=x" gives "text/xml".
		if (mimeType.indexOf('/') == -1) {
			// no main type?
			return null;
		} else {
			return mimeType;
		}
	}

	/**
	 * Determines the character set name from the given mime type.
	 * 
	 * @param contentType
	 *            a mime type that indicates a 'charset' attribute, possibly with other attributes
	 * @return the character set name, or null if no encoding was specified
	 */
	public static String extractCharset(String contentType) {
		if (contentType == null) {
			throw new NullPointerException("<null> contentType");
		}
		String contentTypeLC = contentType.toLowerCase();
		// The search ignores case, but the value is cut from the original string and keeps its
		// case: "text/xml; Charset=UTF-8" gives "UTF-8". The 8 is the length of "charset=".
		int charset = contentTypeLC.indexOf("charset=");
		if (charset == -1) {
			// not found
			return null;
		} else {
			String charsetValue = contentType.substring(charset + 8).trim();
			if ("".equals(charsetValue)) {
				// not specified
				return null;
			}
			// remove possible field-name(s) that follow this charset value
			String[] parts = charsetValue.split("[\\s;]");
			charsetValue = parts[0]; 
			// A value that starts with ';', as in "charset=;x", leaves an empty first part.
			if ("".equals(charsetValue)) {
				// not specified
				return null;
			}
			// remove possible surrounding quotes
			int length = charsetValue.length();
			// Quotes are removed only when both ends are quoted: "\"utf-8\"" gives utf-8. A lone
			// '"' is returned unchanged.
			if (length > 1 && charsetValue.charAt(0) == '"' && charsetValue.charAt(length - 1) == '"') {
				return charsetValue.substring(1, length - 1);
			}
			return charsetValue;
		}
	}
}
