/*
 * Static helpers that turn loosely typed serialization option values into a String, a QName, a
 * QName set, a Boolean or a standalone string. Each getXxxOption method reads the raw value
 * through SerializationOptions.getValue and passes it to the matching converter. The converters
 * return null for an unrecognised type, or false in the case of isTrue/isFalse, so they serve both
 * for validating values and for reading them.
 */
package com.minetra.xquery.serialization;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public final class SerializationOptionUtils {

	private SerializationOptionUtils() {
		// non-instantiable
	}

	public static Object getOption(SerializationOptions options, QName option) {
		return options.getValue(option);
	}

	public static String getStringOption(SerializationOptions options, QName option) {
		Object obj = getOption(options, option);
		return getString(obj);
	}

	/**
	 * Only String instances pass through. Any other type, such as Boolean.TRUE, yields null rather
	 * than its toString() form.
	 */
	public static String getString(Object obj) {
		if(obj == null) {
			return null;
		}
		if(obj instanceof String) {
			return (String)obj;
		}
		return null;
	}

	public static QName getQNameOption(SerializationOptions options, QName option) {
		Object obj = getOption(options, option);
		return toQName(obj);
	}

	public static QName toQName(Object obj) {
		if(obj == null) {
			return null;
		}
		if(obj instanceof QName) {
			return ((QName) obj);
		}
		// QName.valueOf accepts the {namespaceURI}localPart notation, so "{urn:x}p" gives a
		// namespaced name and "p" gives a name with no namespace.
		if(obj instanceof String) {
			return QName.valueOf((String) obj);
		}
		return null;
	}

	public static Set<QName> getQNameSetOption(SerializationOptions options, QName option) {
		Object obj = getOption(options, option);
		return toQNameSet(obj);
	}

	/**
	 * A String is split on runs of whitespace, so "a b" gives two names. A Set is converted
	 * element by element. Any other non-null type gives an empty set, not null.
	 */
	public static Set<QName> toQNameSet(Object obj) {
		if(obj == null) {
			return null;
		}
		//XXX: should create here an unmodifiable set?
		final Set<QName> set = new HashSet<QName>();
		if(obj instanceof Set<?>) {
			final Set<?> objset = (Set<?>) obj;
			for (Object o : objset) {
				final QName qName = toQName(o);
				set.add(qName);
			}
		}
		if(obj instanceof String) {
			final String[] values = ((String) obj).split("\\s+");
			if(values != null) {
				for (String qualifiedName : values) {
					final QName qName = QName.valueOf(qualifiedName);
					set.add(qName);
				}
			}
		}
		return set;
	}

	public static Boolean toBoolean(Object obj) {
		if(obj == null) {
			return null;
		}
		if(obj instanceof Boolean) {
			return ((Boolean) obj).booleanValue();
		}
		if(obj instanceof String) {
			String text = (String) obj;
			// Text is matched case-insensitively, so "YES" gives TRUE. Any other string, for
			// example "true", falls through to null.
			if("yes".equalsIgnoreCase(text)) {
				return Boolean.TRUE;
			} else if("no".equalsIgnoreCase(text)) {
				return Boolean.FALSE;
			}
		}
		return null;
	}

	public static boolean isOptionTrue(SerializationOptions options, QName option) {
		Object obj = getOption(options, option);
		return isTrue(obj);
	}

	public static boolean isTrue(Object obj) {
		Boolean bool = toBoolean(obj);
		if(bool == null) {
			return false;
		}
		return bool;
	}

	public static boolean isFalse(Object obj) {
		Boolean bool = toBoolean(obj);
		if(bool == null) {
			return false;
		}
		return ! bool;
	}

	public static String getStandaloneOption(SerializationOptions options, QName option) {
		Object obj = getOption(options, option);
		return toStandaloneString(obj);
	}
	/**
	 * A null value maps to "omit". The strings "yes" and "no" in any case are caught by toBoolean
	 * first, so the later string check admits only the exact text "omit".
	 */
	public static String toStandaloneString(Object obj) {
		if(obj == null) {
			return SerializationOptionsFactory.VALUE_OMIT;
		}

		Boolean bool = toBoolean(obj);
		if(bool != null) {
			return bool.booleanValue() ? SerializationOptionsFactory.VALUE_YES : SerializationOptionsFactory.VALUE_NO;
		}
		// tbd string to standalone
		String text = getString(obj);
		if(text == null || ! (SerializationOptionsFactory.VALUE_YES.equals(text) || SerializationOptionsFactory.VALUE_NO.equals(text) || SerializationOptionsFactory.VALUE_OMIT
				.equals(text))) {
			throw new SerializationException(SerializationException.INVALID_STANDALONE, "Not a valid 'standalone' value: " + obj);
		}

		return text;
	}

}
