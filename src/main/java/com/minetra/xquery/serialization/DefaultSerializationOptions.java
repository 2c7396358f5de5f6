package com.minetra.xquery.serialization;

import com.minetra.util.MimeTypes;
import com.minetra.xDB_10_5_11.AtomicValue2;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Default implementation of {@link SerializationOptions} that should be used
 * when serialization hasn't been specified explicitly.
 * 
 */
public class DefaultSerializationOptions
		implements SerializationOptions {

	/**
	 * List of known options (names).
	 */
	private static final List<QName> supportedOptions = Arrays
			.asList(new QName[] { BYTE_ORDER_MARK, CDATA_SECTION_ELEMENTS,
					DOCTYPE_PUBLIC, DOCTYPE_SYSTEM, ENCODING,
					ESCAPE_URI_ATTRIBUTES, HTML_VERSION, INCLUDE_CONTENT_TYPE,
					INDENT, ITEM_SEPARATOR, MEDIA_TYPE, METHOD,
					NORMALIZATION_FORM, OMIT_XML_DECLARATION, STANDALONE,
					SUPPRESS_INDENTATION, UNDECLARE_PREFIXES,
					USE_CHARACTER_MAPS, VERSION });

	/**
	 * The current option values.
	 */
	private final Map<QName, Object> values = new HashMap<QName, Object>();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.SerializationOptions#isValidValue(javax.
	 * xml.namespace.QName, java.lang.Object)
	 */
	@Override
	public boolean isValidValue(QName option, Object value) {
		// Unknown options make this return false, while getValue and setValue throw
		// OPTION_NOT_SUPPORTED for them.
		if(!isKnownOption(option)) {
			return false;
		}
		if(!isValidOptionValue(option, value)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.SerializationOptions#getValue(javax.xml
	 * .namespace.QName)
	 */
	@Override
	public Object getValue(QName option) {
		// A known option that was never set returns null, the same as one explicitly set to null.
		checkOptionSupported(option);
		return values.get(option);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.SerializationOptions#getChangedNames()
	 */
	@Override
	public Collection<QName> getChangedNames() {
		//XXX: need to return really changed values (also mind supportedOptions
		// filter)
		return supportedOptions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.SerializationOptions#isSupported(javax.xml
	 * .namespace.QName)
	 */
	@Override
	public boolean isSupported(QName name) {
		return supportedOptions.contains(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.minetra.xquery.serialization.SerializationOptions#getSetNames()
	 */
	@Override
	public Collection<QName> getSetNames() {
		// Holds only names stored through setValue, including those stored as null. The view is
		// read-only and shows later changes.
		return Collections.unmodifiableSet(values.keySet());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.minetra.xquery.serialization.SerializationOptions#setValue(javax.xml
	 * .namespace.QName, java.lang.Object)
	 */
	@Override
	public void setValue(QName option, Object value) {
		checkOptionSupported(option);
		// The value is checked before the put, so a rejected value leaves the previous one in
		// place.
		checkValue(option, value);
		values.put(option, value);
	}

	private void checkOptionSupported(QName option) {
		if(!isKnownOption(option)) {
			throw new SerializationException(SerializationException.OPTION_NOT_SUPPORTED, "Option not supported: " + option);
		}
	}

	private boolean isKnownOption(QName option) {
		return supportedOptions.contains(option);
	}

	private void checkValue(QName option, Object value) {
		if(!isValidOptionValue(option, value)) {
			throw new SerializationException(SerializationException.UNSUPPORTED_OPTION_VALUE,
					"Unsupported value for option " + option + ":" + value);
		}
	}

	private boolean isValidOptionValue(QName option, Object value) {
		if(!isKnownOption(option)) {
			return false;
		}
		// Null is accepted for every known option and stored as it is, so the key becomes present
		// with a null value.
		if(value == null) {
			return true; //XXX: should unset the value in such case?
		} else if(BYTE_ORDER_MARK.equals(option) || ESCAPE_URI_ATTRIBUTES.equals(option) || INCLUDE_CONTENT_TYPE.equals(option) || INDENT.equals(option)
				|| OMIT_XML_DECLARATION.equals(option) || UNDECLARE_PREFIXES.equals(option)) {
			// Accepts a Boolean or "yes"/"no" in any case; "YES" passes, "true" does not.
			return SerializationOptionUtils.toBoolean(value) != null;
		} else if(DOCTYPE_PUBLIC.equals(option) || DOCTYPE_SYSTEM.equals(option) || ENCODING.equals(option) || VERSION.equals(option)) {
			// should check validity of characters?
			return SerializationOptionUtils.getString(value) != null;
		} else if(CDATA_SECTION_ELEMENTS.equals(option)) {
			// expects sequence of element QNames or a single QName
			return SerializationOptionUtils.toQNameSet(value) != null;
		} else if(HTML_VERSION.equals(option)) {
			// Accepts whatever AtomicValue2 can turn into a decimal.
			return AtomicValue2.fromObject(value, null).asDecimal() != null;
		} else if(ITEM_SEPARATOR.equals(option)) {
			// Only a String is accepted here, with no conversion from other types.
			return value instanceof String;
		} else if(METHOD.equals(option)) {
			// A String goes through QName.valueOf, so "xml" matches METHOD_XML, which has no
			// namespace, but "{urn:x}xml" does not.
			final QName qName = SerializationOptionUtils.toQName(value);
			return SerializationOptionsFactory.METHOD_XML.equals(qName) || SerializationOptionsFactory.METHOD_HTML.equals(qName)
					|| SerializationOptionsFactory.METHOD_XHTML.equals(qName) || SerializationOptionsFactory.METHOD_TEXT.equals(qName);
		} else if(MEDIA_TYPE.equals(option)) {
			String sValue = SerializationOptionUtils.getString(value);
			// only rejects a charset parameter, the full media type syntax is not checked
			return sValue != null && MimeTypes.extractCharset(sValue) == null;
		} else if(NORMALIZATION_FORM.equals(option)) {
			String sValue = SerializationOptionUtils.getString(value);
			// Matching is case-sensitive: "nfc" is rejected.
			return "NFC".equals(sValue) || "NFD".equals(sValue) || "NFKC".equals(sValue) || "NFKD".equals(sValue) || "fully-normalized".equals(sValue)
					|| "none".equals(sValue);
		} else if(STANDALONE.equals(option)) {
			// Accepts anything toBoolean recognises, or exactly "omit".
			return SerializationOptionUtils.toBoolean(value) != null || "omit".equals(SerializationOptionUtils.getString(value));
		} else if(SUPPRESS_INDENTATION.equals(option)) {
			// Any value is accepted for this option.
			return true;
		} else if(USE_CHARACTER_MAPS.equals(option)) {
			// The option is known, but every non-null value is rejected, so only null can be
			// stored.
			return false; // character maps are not supported
		}
		// Every supported option has a branch above, so a newly added option without one ends up
		// here and is rejected.
		return false;
	}

	@Override
	public String toString() {
		// tbd: preserve insertion order to keep things consistent (use explicit order from #supportedOptions)?
		return values.toString();
	}

}
