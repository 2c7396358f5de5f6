package com.minetra.xquery.serialization;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Allows to create instances of default serializer parameters.
 * 
 */
public final class SerializationOptionsFactory {

	// TODO: use system properties to override default values

	/**
	 * Default "xml" method QName.
	 */
	// what about namespace?
	public static final QName METHOD_XML = new QName(
			"xml"); // $NON-NLS-1$

	/**
	 * Default "html" method QName.
	 */
	public static final QName METHOD_HTML = new QName(
			"html"); // $NON-NLS-1$

	/**
	 * Default "xhtml" method QName.
	 */
	public static final QName METHOD_XHTML = new QName("xhtml"); // $NON-NLS-1$

	/**
	 * Default "text" method QName.
	 */
	public static final QName METHOD_TEXT = new QName("text"); // $NON-NLS-1$

	/**
	 * "NFC" normalization form (as defined by Unicode Standard Annex).
	 */
	public static final String NORMALIZATION_NFC = "NFC"; // $NON-NLS-1$

	/**
	 * "NFD" normalization form (as defined by Unicode Standard Annex).
	 */
	public static final String NORMALIZATION_NFD = "NFD"; // $NON-NLS-1$

	/**
	 * "NFKC" normalization form (as defined by Unicode Standard Annex).
	 */
	public static final String NORMALIZATION_NFKC = "NFKC"; // $NON-NLS-1$

	/**
	 * "NFKD" normalization form (as defined by Unicode Standard Annex).
	 */
	public static final String NORMALIZATION_NFKD = "NFKD"; // $NON-NLS-1$

	/**
	 * "fully normalized" normalization form (as defined by XML Schema).
	 */
	public static final String NORMALIZATION_FULLY_NORMALIZED = "fully-normalized"; // $NON-NLS-1$

	/**
	 * "none" normalization form (no normalization is done).
	 */
	public static final String NORMALIZATION_NONE = "none"; // $NON-NLS-1$

	/**
	 * Magic value 'omit'.
	 */
	public static final String VALUE_OMIT = "omit"; // $NON-NLS-1$

	/**
	 * Magic value 'yes'.
	 */
	public static final String VALUE_YES = "yes"; // $NON-NLS-1$

	/**
	 * Magic value 'no'.
	 */
	public static final String VALUE_NO = "no"; // $NON-NLS-1$

	/*
	 * Default media types.
	 */
	private static final String MEDIA_TYPE_XML = "application/xml"; // $NON-NLS-1$
	/**
	 * These media types are used only when no media-type is given; they are chosen by method.
	 */
	private static final String MEDIA_TYPE_XHTML = "application/xhtml+xml"; // $NON-NLS-1$
	private static final String MEDIA_TYPE_HTML = "text/html"; // $NON-NLS-1$
	private static final String MEDIA_TYPE_TEXT = "text/plain"; // $NON-NLS-1$

	/**
	 * Prevents instantiation.
	 */
	private SerializationOptionsFactory() {
		// non-instantiable
	}

	/**
	 * Creates default parameters set for serialization.
	 * 
	 * @return the created instance of {@link SerializationOptions}, equivalent
	 *         to calling {@link #createOptions} with all parameters <code>null</code>.
	 */
	synchronized public static SerializationOptions createDefaultOptions() {
		// XXX: doesn't create a singleton at the moment, but we may want to do this eventually
		return createOptions(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
	}

	/**
	 * Creates default parameters set for serialization.
	 * These parameters represent defaults, as specified in the Serialization specification.
	 * <p>
	 * Parameters can be <code>null</code>, in which case there's absence of explicitly specified serialization parameter. In
	 * such case defaults are assumed, which depend on serialization method.
	 * 
	 * @param byteOrderMark the value of byte-order-mark parameter.
	 * @param cdataSectionElements the value of cdata-section-elements parameter.
	 * @param doctypePublic the value of doctype-public parameter.
	 * @param doctypeSystem the value of doctype-system parameter.
	 * @param encoding the value of encoding parameter.
	 * @param escapeURIAttributes the value of escape-uri-attributes parameter.
	 * @param includeContentType the value of include-content-type parameter.
	 * @param indent the value of indent parameter.
	 * @param mediaType the value of media-type parameter.
	 * @param method the value of method parameter.
	 * @param normalizationForm the value of normalization-form parameter.
	 * @param omitXMLDeclaration the value of omit-xml-declaration parameter.
	 * @param standalone the value of standalone parameter.
	 * @param undeclarePrefixes the value of undeclare-prefixes parameter.
	 * @param version the value of version parameter.
	 * 
	 * @return the created instance of {@link SerializationOptions}.
	 */
	public static SerializationOptions createOptions(Boolean byteOrderMark, Set<QName> cdataSectionElements, String doctypePublic,
			String doctypeSystem, String encoding, Boolean escapeURIAttributes, Boolean includeContentType, Boolean indent, String mediaType,
			QName method, String normalizationForm, Boolean omitXMLDeclaration, Boolean standalone, Boolean undeclarePrefixes, String version) {

		// Each setValue validates its value, so an unacceptable argument makes createOptions
		// throw. For example, a media type carrying a charset does.
		final DefaultSerializationOptions options = new DefaultSerializationOptions();
		// The method is resolved first because the media-type and version defaults depend on it.
		final QName methodDefault = defaultMethod(method);
		// The encoding is resolved before byte-order-mark because that default reads it.
		final String encodingDefault = defaultEncoding(encoding, methodDefault);
		//note! Order matters here, since some defaults may depend on others. E.g. byte-order-mark is depending on encoding
		options.setValue(SerializationOptions.BYTE_ORDER_MARK, defaultByteOrderMark(byteOrderMark, encodingDefault));
		// A null set is stored as null; no empty set is substituted.
		options.setValue(SerializationOptions.CDATA_SECTION_ELEMENTS, cdataSectionElements); //XXX: shall we set null as a value?
		options.setValue(SerializationOptions.DOCTYPE_PUBLIC, doctypePublic);
		options.setValue(SerializationOptions.DOCTYPE_SYSTEM, doctypeSystem);
		// The resolved encoding is stored, so a null argument is stored as "UTF-8".
		options.setValue(SerializationOptions.ENCODING, encodingDefault);
		options.setValue(SerializationOptions.ESCAPE_URI_ATTRIBUTES, defaultEscapeURIAttributes(escapeURIAttributes));
		options.setValue(SerializationOptions.INCLUDE_CONTENT_TYPE, defaultIncludeContentType(includeContentType));
		options.setValue(SerializationOptions.INDENT, defaultIndent(indent));
		// multiple defaults in the entry below... yuck!
		options.setValue(SerializationOptions.MEDIA_TYPE, defaultMediaType(mediaType, methodDefault));
		options.setValue(SerializationOptions.METHOD, methodDefault);
		options.setValue(SerializationOptions.NORMALIZATION_FORM, defaultNormalizationForm(normalizationForm));
		options.setValue(SerializationOptions.OMIT_XML_DECLARATION, defaultOmitXMLDeclaration(omitXMLDeclaration));
		// The stored value is either the string "omit" or the Boolean that was passed in.
		options.setValue(SerializationOptions.STANDALONE, defaultStandalone(standalone));
		options.setValue(SerializationOptions.UNDECLARE_PREFIXES, defaultUndeclarePrefixes(undeclarePrefixes));
		// multiple defaults in the entry below... yuck!
		options.setValue(SerializationOptions.VERSION, defaultVersion(version, methodDefault));
		return options;
	}

	/**
	 * Creates a serializer object.
	 * 
	 * @return an instance of {@link Serializer}.
	 */
	public static Serializer createSerializer() {
		// A new serializer is created on every call.
		return new XmlStreamSerializer();
	}

	/*
	 * Default value factories - keep them simple to ease readability.
	 */

	/**
	 * @return the default "version" parameter.
	 */
	private static String defaultVersion(String version, QName method) {
		// Only a null version is replaced; an explicit version is kept whatever the method.
		if((METHOD_XML.equals(method) || METHOD_XHTML.equals(method)) && version == null ) {
			return "1.0"; //$NON-NLS-1$;
		}
		return version;
	}

	/**
	 * @return the default "undeclare-prefixes" parameter.
	 */
	private static Boolean defaultUndeclarePrefixes(Boolean undeclarePrefixes) {
		if(undeclarePrefixes == null) {
			return Boolean.FALSE;
		}
		return undeclarePrefixes;
	}

	/**
	 * @return the default "omit-xml-declaration" parameter.
	 */
	private static Boolean defaultOmitXMLDeclaration(Boolean omitXMLDeclaration) {
		if(omitXMLDeclaration == null) {
			// Defaults to TRUE, unlike the other boolean parameters here.
			return Boolean.TRUE;
		}
		return omitXMLDeclaration;
	}

	/**
	 * @return the default "indent" parameter.
	 */
	private static Boolean defaultIndent(Boolean indent) {
		if(indent == null) {
			return Boolean.FALSE;
		}

		return indent;
	}

	/**
	 * @return the default "include-content-type" parameter.
	 */
	private static Boolean defaultIncludeContentType(Boolean includeContentType) {
		if(includeContentType == null) {
			return Boolean.FALSE;
		}

		return includeContentType;
	}

	/**
	 * @return the default "escape-uri-attributes" parameter.
	 */
	private static Boolean defaultEscapeURIAttributes(Boolean escapeURIAttributes) {
		if(escapeURIAttributes == null) {
			return Boolean.FALSE;
		}

		return escapeURIAttributes;
	}

	/**
	 * @return the default "media-type" parameter.
	 */
	private static String defaultMediaType(String mediaType, QName method) {
		// An explicit media type is kept even if it doesn't fit the method. An unknown method with
		// no media type gives null.
		if(mediaType == null) {
			if(METHOD_XML.equals(method)) {
				return MEDIA_TYPE_XML;
			} else if(METHOD_XHTML.equals(method)) {
				return MEDIA_TYPE_XHTML;
			} else if(METHOD_HTML.equals(method)) {
				return MEDIA_TYPE_HTML;
			} else if(METHOD_TEXT.equals(method)) {
				return MEDIA_TYPE_TEXT;
			}
		}
		return mediaType;
	}

	/**
	 * @return the default "encoding" parameter.
	 */
	private static String defaultEncoding(String encoding, QName method) {
		// The method argument is not consulted: any null encoding becomes "UTF-8".
		if(encoding == null) {
			return "UTF-8"; //$NON-NLS-1$;
		}
		return encoding;
	}

	/**
	 * @return the default "byte-order-mark" parameter.
	 */
	private static Boolean defaultByteOrderMark(Boolean byteOrderMark, String encoding) {
		if(byteOrderMark == null) {
			// Case-insensitive, but it matches only "UTF-16": "utf-16" gives TRUE, while
			// "UTF-16BE" and "UTF-8" give FALSE.
			if("UTF-16".equalsIgnoreCase(encoding)) { //$NON-NLS-1$
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		return byteOrderMark;
	}

	/**
	 * @return the default "method" parameter.
	 */
	private static QName defaultMethod(QName method) {
		// With no method given, serialization defaults to xml.
		if(method == null) {
			return METHOD_XML;
		}

		return method;
	}

	/**
	 * @return the default "normalization-form" parameter.
	 */
	private static String defaultNormalizationForm(String value) {
		// With no form given, no normalization is applied.
		if(value == null) {
			return NORMALIZATION_NONE;
		}

		return value;
	}

	/**
	 * @return the default "standalone" parameter.
	 */
	private static Object defaultStandalone(Boolean value) {
		// The return type is Object because the result is either the String "omit" or the Boolean.
		if(value == null) {
			// TODO: check xmlns:xml option and adjust default value
			return VALUE_OMIT;
		}

		return value;
	}
}
